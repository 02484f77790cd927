package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.drabenia.nfccoin.core.Profile
import com.drabenia.nfccoin.ui.UiState
import com.drabenia.nfccoin.ui.components.BigButton
import com.drabenia.nfccoin.ui.components.BottomActions
import com.drabenia.nfccoin.ui.components.SecondaryButton

/**
 * Menú principal: los trabajos del perfil activo en botones grandes y, en MENÚ, lo demás
 * (turno, perfil, impresora, diagnóstico, salir). Solo aparece lo que el rol del terminal y la
 * operadora permiten.
 */
@Composable
fun HomeScreen(
    state: UiState,
    onRead: () -> Unit,
    onCharge: () -> Unit,
    onTopUp: () -> Unit,
    onQuickSale: () -> Unit,
    onRefund: () -> Unit,
    onInitialize: () -> Unit,
    onReissue: () -> Unit,
    onValidateTickets: () -> Unit,
    onHistory: () -> Unit,
    onLiveData: () -> Unit,
    onOperadores: () -> Unit,
    onProductsEditor: () -> Unit,
    onCoinPrice: () -> Unit,
    onOperatorAdmin: () -> Unit,
    onEnroll: () -> Unit,
    onScan: () -> Unit,
    onOperatorLogin: () -> Unit,
    onDeskScan: () -> Unit,
    onClose: () -> Unit,
    onSwitchProfile: (Profile) -> Unit,
    onPrinter: () -> Unit,
    onDiagnostics: () -> Unit,
    onLogOut: () -> Unit,
    onExitDemo: () -> Unit,
    modifier: Modifier = Modifier,
    /** The server's window for test coins is open: they can be activated too. */
    testCoinsOpen: Boolean = false,
    onInitializeTest: () -> Unit = {},
) {
    val perfil = state.activeProfile
    // The profile's jobs, in the order of the profile table.
    val acciones = buildList {
        if (!state.sync.enrolled && !state.demoMode) {
            add(DockAction("ENTRAR AL EVENTO", onEnroll))
            add(DockAction("ESCANEAR QR DEL EVENTO", onScan))
        }
        if (perfil == null) add(DockAction("ABRIR TURNO", onOperatorLogin))
        if (perfil?.canCharge == true) add(DockAction("COBRAR", onCharge))
        if (perfil?.canTopUp == true) add(DockAction("RECARGAR", onTopUp))
        if (perfil?.canQuickSale == true) add(DockAction("VENTA TICKET", onQuickSale))
        if (perfil?.canRefund == true) add(DockAction("DEVOLVER SALDO", onRefund))
        if (perfil?.canInitialize == true) {
            add(DockAction("ACTIVAR MONEDAS", onInitialize))
            add(DockAction("REEMITIR PULSERA", onReissue))
            if (testCoinsOpen) add(DockAction("PULSERA DE PRUEBA", onInitializeTest))
        }
        if (perfil?.canValidateTickets == true) add(DockAction("VALIDAR ENTRADA", onValidateTickets))
        if (perfil?.canEditProducts == true) {
            add(DockAction("DATOS EN VIVO", onLiveData))
            add(DockAction("OPERADORES", onOperadores))
            add(DockAction("EDITAR IMPORTES", onProductsEditor))
            add(DockAction("CONFIGURAR MONEDA", onCoinPrice))
            add(DockAction("DAR DE BAJA OPERADOR", onOperatorAdmin))
        }
        if (perfil?.canViewHistory == true) add(DockAction("HISTORIAL", onHistory))
        if (perfil?.canReadBalance == true) add(DockAction("LEER MONEDA", onRead))
    }
    Column(modifier.fillMaxSize().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(perfil?.label?.uppercase() ?: "SIN TURNO", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.fillMaxWidth())
        Column(
            Modifier.weight(1f).fillMaxWidth().padding(top = 16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            acciones.forEach { BigButton(it.text, it.onClick) }
        }
        BottomActions {
            var abierto by remember { mutableStateOf(false) }
            // Every entry closes the menu before running its action.
            val entrada: @Composable (@Composable () -> Unit, () -> Unit) -> Unit = { texto, accion ->
                DropdownMenuItem(text = texto, onClick = { abierto = false; accion() })
            }
            Box {
                SecondaryButton("MENÚ", { abierto = true })
                DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
                    if (state.operators.isNotEmpty()) {
                        entrada({ MenuText(if (state.operator == null) "ABRIR TURNO" else "CAMBIAR DE OPERADOR") }, onOperatorLogin)
                    }
                    if (perfil?.canCloseShift == true) entrada({ CloseMenuText(perfil, state.deskMode) }, onClose)
                    if (perfil?.canReconcileCash == true && !state.deskMode) entrada({ MenuText("TAQUILLA COMPARTIDA") }, onDeskScan)
                    state.reachableProfiles.filter { it != perfil }.forEach { p ->
                        entrada({ SwitchProfileMenuText(p) }) { onSwitchProfile(p) }
                    }
                    entrada({ PrinterMenuText(state) }, onPrinter)
                    entrada({ MenuText("DIAGNÓSTICO") }, onDiagnostics)
                    if (state.canLogOut) entrada({ MenuText("SALIR DEL EVENTO") }, onLogOut)
                    if (state.demoMode) entrada({ MenuText("SALIR DE LA DEMO") }, onExitDemo)
                }
            }
        }
    }
}

/** Texto de una entrada de MENÚ. */
@Composable
internal fun MenuText(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
}
