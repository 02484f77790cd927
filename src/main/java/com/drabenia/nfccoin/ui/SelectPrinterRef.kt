/*
 * Two-argument function object whose invoke passes a PrinterTransport and an address string, in
 * that order and unchanged, to viewModel.selectPrinter.
 */
package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.print.PrinterTransport

internal class SelectPrinterRef(
    private val viewModel: MainViewModel,
) : Function2<PrinterTransport, String, Unit> by { transport: PrinterTransport,
                                                   address: String ->
    viewModel.selectPrinter(transport, address)
}
