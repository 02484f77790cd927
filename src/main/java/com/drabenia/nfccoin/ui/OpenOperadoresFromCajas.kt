package com.drabenia.nfccoin.ui

/**
 * Calls MainViewModel.openOperadores, the same target as OpenOperadores and
 * OpenOperadoresFromAcceso.
 */
internal class OpenOperadoresFromCajas(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openOperadores()
    }
}
