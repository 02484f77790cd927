/*
 * Prints one quick-sale receipt per unit through the view model's printer connection, and reports
 * success as a Boolean.
 */
package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.core.Money
import com.drabenia.nfccoin.print.EscPos
import com.drabenia.nfccoin.print.printReceipts

import java.io.IOException

import kotlin.jvm.internal.Ref

class QuickSaleReceiptPrinter(
    private val viewModel: MainViewModel,
    private val unidades: List<Pair<String, Long>>,
    private val tiqueSimulado: Ref.ObjectRef<String?>,
    private val eventName: String,
) {
    fun print(): Boolean {
        return runCatching {
            // The callback stores each value it receives in tiqueSimulado.element. A null
            // connection throws, so print returns false.
            val connection = viewModel.printerConnection { element ->
                tiqueSimulado.element = element
            } ?: throw IOException("Sin impresora configurada")
            // Each (nombre, precio) pair becomes its own receipt, with the name as its only line
            // and the formatted price as its total label.
            connection.printReceipts(
                unidades.map { (nombre, precio) ->
                    EscPos.quickSaleReceipt(
                        eventName = eventName,
                        lines = listOf(nombre),
                        totalLabel = "PRECIO: ${Money.format(precio)}",
                    )
                },
            )
        }.isSuccess
    }
}
