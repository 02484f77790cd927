package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.data.sync.CoinApiClient

class SaveCoinPriceAction(
    private val client: CoinApiClient?,
    private val viewModel: MainViewModel,
    private val form: CoinPriceForm,
) {
    suspend operator fun invoke() {
        // A null client or a publish that throws counts as failure, and that is stored as saved =
        // false.
        val ok = client != null && runCatching { client!!.publishCoinPrice(form.cents) }.getOrDefault(false)
        viewModel._state.value = viewModel._state.value.copy(
            coinPrice = form.copy(
                busy = false,
                saved = ok,
                error = if (ok) {
                    null
                } else {
                    "No se ha podido guardar. Sin servidor no se puede cambiar el precio: las taquillas seguirian con el anterior."
                },
            ),
        )
        // Sync runs only after the server accepted the new price.
        if (ok) viewModel.requestSync()
    }
}
