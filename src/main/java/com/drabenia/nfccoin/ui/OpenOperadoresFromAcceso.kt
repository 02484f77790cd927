package com.drabenia.nfccoin.ui

/**
 * Calls MainViewModel.openOperadores, the same target as OpenOperadores and
 * OpenOperadoresFromCajas.
 */
internal class OpenOperadoresFromAcceso(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openOperadores()
    }
}
