/*
 * Wraps MainViewModel.chooseRefundMethod as a one-argument callback that passes the given
 * PaymentMethod straight through.
 */
package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.data.db.PaymentMethod

internal class ChooseRefundMethod(private val viewModel: MainViewModel) : (PaymentMethod) -> Unit {
    override fun invoke(method: PaymentMethod) {
        viewModel.chooseRefundMethod(method)
    }
}
