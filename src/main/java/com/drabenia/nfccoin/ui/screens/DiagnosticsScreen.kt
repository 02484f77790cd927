/*
 * Renders a read-only diagnostics report for the last analysed coin from a UiState, with a Back
 * button that calls onBack. DiagnosticsScreen picks one of three body states (busy, empty prompt,
 * or the full report), and puts warnings above and status banners below. DiagSection, Cabecera and
 * DiagRow are the private building blocks: each section is a rounded card with an uppercase header
 * and label/value rows. The screen keeps no state of its own apart from the scroll positions that
 * Compose remembers.
 */
package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabenia.nfccoin.core.Money
import com.drabenia.nfccoin.core.eventLabel
import com.drabenia.nfccoin.ui.UiState
import com.drabenia.nfccoin.ui.components.BottomActions
import com.drabenia.nfccoin.ui.components.BusyIndicator
import com.drabenia.nfccoin.ui.components.MessageBanner
import com.drabenia.nfccoin.ui.components.SecondaryButton

/**
 * Pantalla de diagnóstico: muestra los datos técnicos de la última moneda analizada.
 *
 * Los avisos (UID reescribible, chip no homologado) van al principio, antes de los datos.
 * Los mensajes de [UiState.error] e [UiState.info] se muestran como banners al final.
 */
@Composable
fun DiagnosticsScreen(
    state: UiState,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The outer column holds the title, the scrolling body and the bottom actions. Only the body
    // takes weight(1f), so the title and the Back button stay fixed while the middle scrolls.
    Column(modifier.fillMaxSize().padding(20.dp), horizontalAlignment = Alignment.Start) {
        Text("DIAGNOSTICO", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.fillMaxWidth())

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(top = 12.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp, if (state.diagnostics == null) Alignment.CenterVertically else Alignment.Top),
            horizontalAlignment = Alignment.Start,
        ) {
            // The warnings depend only on diagnostics, not on busy, so a report still held in
            // state keeps its warnings visible even while a new analysis is in progress.
            state.diagnostics?.let { d ->
                // Avisos primero, antes de los datos.
                if (d.uidWritable == true) {
                    MessageBanner(
                        "UID REESCRIBIBLE. Este chip permite clonar un dispositivo entero. Sirve para pruebas, nunca para un evento.",
                        isError = true,
                    )
                }
                // Chip compatible pero no homologado; si el UID es reescribible ya se ha avisado arriba.
                if (!d.qualifiedModel && d.uidWritable != true) {
                    MessageBanner(
                        "Chip compatible de ${d.vendorHex ?: "fabricante desconocido"}, no el modelo homologado. Funciona, pero su comportamiento no esta garantizado.",
                    )
                }
            }
            when {
                // busy is checked first, so an analysis in progress hides the previous report's
                // sections (but not the warnings above) until the state clears it.
                state.busy -> BusyIndicator("Analizando la moneda...")
                state.diagnostics == null -> Text(
                    "Acerca una moneda para analizarla",
                    style = MaterialTheme.typography.titleLarge.copy(fontSize = 20.sp, fontWeight = FontWeight.Bold),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(vertical = 30.dp),
                )
                else -> {
                    // This branch is reached only when diagnostics is non-null, so d can be used
                    // without null checks below.
                    val d = state.diagnostics

                    DiagSection("Tag") {
                        // The third argument switches the value to monospace, and it is used for
                        // the hex and byte fields throughout the report.
                        DiagRow("UID", d.uidHex, true)
                        DiagRow("Tecnologia", d.technology)
                        DiagRow("maxTransceiveLength", "${d.maxTransceiveLength} bytes")
                        DiagRow("Modelo", d.model)
                        DiagRow("Fabricante", d.vendorHex ?: "desconocido")
                        // Tres respuestas: null significa que la prueba no se pudo hacer.
                        DiagRow(
                            "UID reescribible",
                            when (d.uidWritable) {
                                true -> "SI - NO USAR EN PRODUCCION"
                                false -> "no (correcto)"
                                null -> "no se pudo probar"
                            },
                        )
                        // DiagRow returns Unit, so the let result is non-null whenever versionHex
                        // exists. The elvis branch runs only when versionHex is null, which keeps
                        // the GET_VERSION row always present.
                        d.versionHex?.let { DiagRow("GET_VERSION", it, true) }
                            ?: DiagRow("GET_VERSION", "sin respuesta", true)
                        DiagRow("Capability Container", d.capabilityContainerHex, true)
                    }

                    DiagSection("Empresa") {
                        // The coin's company id may be unreadable and shows "-". The terminal's id
                        // is always available and is shown as is.
                        DiagRow("Empresa de la moneda", d.coinCompanyId?.toString() ?: "-")
                        DiagRow("Empresa del terminal", d.terminalCompanyId.toString())
                        // For example, coin key 3 and terminal key 2 show "moneda v3 / terminal
                        // v2", and a missing coin version shows "moneda v-".
                        DiagRow("Clave", "moneda v${d.coinKeyVersion ?: "-"} / terminal v${d.terminalKeyVersion}")
                        DiagRow("Coincide", if (d.companyMatches) "SI" else "NO")
                    }

                    DiagSection("Cabecera") {
                        DiagRow("Bytes", d.headerHex, true)
                        DiagRow(
                            "Formato",
                            d.header?.let { "v${it.formatVersion}, flags 0x%02X".format(it.flags) } ?: "no reconocida",
                        )
                    }

                    DiagSection("Slots") {
                        DiagRow("Slot A", d.slotAStatus)
                        DiagRow("Counter A", d.slotACounter?.toString() ?: "-")
                        DiagRow("Slot B", d.slotBStatus)
                        DiagRow("Counter B", d.slotBCounter?.toString() ?: "-")
                        // selectedSlot is shown exactly as provided, next to the status and
                        // counter of both slots, so the choice can be checked against them.
                        DiagRow("Slot seleccionado", d.selectedSlot)
                    }

                    DiagSection("Estado descifrado") {
                        DiagRow("Moneda", d.coinId?.let { Money.formatCoinId(it) } ?: "-")
                        // Evento de la moneda o, si no lo hay, el eventId leído; solo se muestra
                        // aparte cuando no coincide con el del terminal.
                        val eventoReal = d.coinEventId ?: d.eventId
                        // For example, with coinEventId null, eventId 7 and terminalEventId 3, the
                        // row reads "evento 7 · este terminal: " followed by the terminal's label.
                        // If both ids are 3, only the terminal's label appears.
                        DiagRow(
                            "Evento",
                            eventLabel(d.terminalEventName, d.terminalEventId).let { local ->
                                if (eventoReal != null && eventoReal != d.terminalEventId) {
                                    "evento $eventoReal · este terminal: $local"
                                } else {
                                    local
                                }
                            },
                        )
                        // A null balance shows "-". Otherwise Money.format produces the text from
                        // the cents value.
                        DiagRow("Saldo", d.balanceCents?.let { Money.format(it) } ?: "-")
                    }

                    DiagSection("Proteccion") {
                        DiagRow("PWD_AUTH", d.pwdAuthStatus)
                        DiagRow("Configuracion", d.protectionDescription)
                        DiagRow("Bloqueo", d.lockDescription ?: "no se pudo leer")
                        // Unlike GET_VERSION, the lock bytes row is omitted entirely when lockHex
                        // is null, because the Bloqueo row already says it could not be read.
                        d.lockHex?.let { DiagRow("Lock bytes", it, true) }
                    }

                    // The dump is shown unwrapped in monospace. The background comes before
                    // horizontalScroll so it stays fixed, and the padding comes after it so it
                    // scrolls along with the text, keeping the columns aligned on narrow screens.
                    Cabecera("Memoria de usuario (0x04-0x27)", Modifier.padding(start = 4.dp, top = 6.dp))
                    Text(
                        d.userMemoryDump,
                        style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp, lineHeight = 17.sp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(16.dp))
                            .horizontalScroll(rememberScrollState())
                            .padding(12.dp),
                    )

                    // Notas de depuración: el bloque solo aparece si el informe trae alguna.
                    if (d.debugNotes.isNotEmpty()) {
                        // Each note is a separate Text in the body column, so spacedBy puts 12dp
                        // between notes.
                        Cabecera("Notas de depuracion (solo build DEBUG)", Modifier.padding(start = 4.dp, top = 6.dp))
                        d.debugNotes.forEach { nota ->
                            Text(nota, style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
            // These banners show independently of the body state, in a fixed order: error, info,
            // then the removal prompt. All three can appear together.
            state.error?.let { MessageBanner(it, isError = true) }
            state.info?.let { MessageBanner(it) }
            if (state.waitingForRemoval) {
                MessageBanner("Retira la moneda del telefono")
            }
        }

        // The Back button sits outside the scrolling column, so it stays reachable however long
        // the report is.
        BottomActions {
            SecondaryButton("VOLVER", onBack)
        }
    }
}

/** Agrupa campos relacionados bajo una cabecera. */
@Composable
private fun DiagSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The card draws the surface color with 24dp corners, then applies inner padding. The title
    // goes first and then the caller's rows in ColumnScope order.
    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(24.dp))
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Cabecera(title, Modifier.padding(top = 6.dp, bottom = 2.dp))
        content()
    }
}

/**
 * Uppercases the title, so callers can pass mixed case. It serves both section headers inside
 * cards and the standalone headers for the memory dump and notes.
 */
@Composable
private fun Cabecera(title: String, modifier: Modifier = Modifier) {
    Text(
        title.uppercase(),
        style = MaterialTheme.typography.labelMedium.copy(fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = modifier,
    )
}

/**
 * One label/value line with a faint divider above it, so the first row of a section is also
 * separated from the header.
 */
@Composable
private fun DiagRow(label: String, value: String, mono: Boolean = false) {
    Column {
        HorizontalDivider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.07f))
        // SpaceBetween pushes the label to the left edge and the value to the right. Top alignment
        // keeps the label on the first line when the value wraps.
        Row(
            Modifier.fillMaxWidth().padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                label,
                style = MaterialTheme.typography.bodyMedium.copy(fontSize = 15.sp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(end = 12.dp),
            )
            // A null fontFamily falls back to the style's font, so only rows with mono set switch
            // to monospace. TextAlign.End keeps wrapped values flush right.
            Text(
                value,
                style = MaterialTheme.typography.bodyMedium.copy(fontSize = 15.sp, fontWeight = FontWeight.Bold),
                fontFamily = if (mono) FontFamily.Monospace else null,
                textAlign = TextAlign.End,
            )
        }
    }
}
