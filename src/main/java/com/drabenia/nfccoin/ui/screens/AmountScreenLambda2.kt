package com.drabenia.nfccoin.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.drabenia.nfccoin.data.db.ProductEntity
import com.drabenia.nfccoin.ui.UiState

/**
 * Captures every AmountScreen argument so the screen can be called again with the same values and
 * flags when it recomposes.
 */
class AmountScreenLambda2(
    private val state: UiState,
    private val title: String,
    private val subtitle: String,
    private val hint: String,
    private val onDigit: (String) -> Unit,
    private val onCurrency: (String) -> Unit,
    private val onQuantity: (Long) -> Unit,
    private val onClear: () -> Unit,
    private val onProductSelect: (ProductEntity) -> Unit,
    private val onPay: () -> Unit,
    private val onCancel: () -> Unit,
    private val onBack: () -> Unit,
    private val onSettings: () -> Unit,
    private val onHistory: () -> Unit,
    private val onRefresh: () -> Unit,
    private val onRemoveProduct: (Long) -> Unit,
    private val onConfirm: () -> Unit,
    private val amountMinor: Long,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val default: Int,
) : Function2<Composer?, Int, Unit> {
    // Restarts AmountScreen with the captured arguments and change flags.
    override operator fun invoke(p1: Composer?, p2: Int) {
        // Bit 0 is always set on the first flag word; changed1 and default pass through as
        // captured.
        AmountScreen(state, title, subtitle, hint, onDigit, onCurrency, onQuantity, onClear, onProductSelect, onPay, onCancel, onBack, onSettings, onHistory, onRefresh, onRemoveProduct, onConfirm, amountMinor, modifier, p1, changed or 1, changed1, default)
    }
}
