/*
 * Lets the user pick the ticket printer. A two-button tab row switches the scrolling body between
 * the bonded Bluetooth devices and the USB devices attached right now. Choosing a row passes a
 * transport and an identifier up through onSelect; this screen stores nothing itself. Each tab
 * checks its permission before listing devices and shows a notice while the permission is missing.
 * Bluetooth asks through an activity-result launcher, while USB asks the system and waits for a
 * broadcast reply that bumps a counter so the device list is read again.
 */
package com.drabenia.nfccoin.ui.screens

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

import com.drabenia.nfccoin.print.PrinterTransport
import com.drabenia.nfccoin.ui.UiState
import com.drabenia.nfccoin.ui.components.BottomActions
import com.drabenia.nfccoin.ui.components.MessageBanner
import com.drabenia.nfccoin.ui.components.SecondaryButton

/**
 * Private action that links the PendingIntent built by the USB permission button to the receiver
 * registered in UsbTab; both must use this same value or replies are never counted.
 */
private const val ACTION_USB_PERMISSION = "com.drabenia.nfccoin.USB_PERMISSION"

/**
 * Pantalla para elegir la impresora de tiques entre los dispositivos Bluetooth
 * emparejados y los dispositivos USB conectados en el momento.
 */
@Composable
fun PrinterSetupScreen(
    state: UiState,
    onSelect: (transport: PrinterTransport, identifier: String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Passed down to the tabs for permission checks, system services and receiver registration.
    val context = LocalContext.current
    // Starts on Bluetooth; remember keeps the choice across recompositions but not across
    // configuration changes.
    var tab by remember { mutableStateOf(PrinterTab.BLUETOOTH) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            "IMPRESORA DE TIQUES",
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.headlineMedium,
        )
        // The current configuration line appears only once a transport is set, and is centred
        // under the title.
        if (state.printerTransport != null) {
            Text(
                "Configurada ahora: ${state.printerTransport} · ${state.printerIdentifier}",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp, bottom = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium.copy(fontSize = 15.sp),
                textAlign = TextAlign.Center,
            )
        }
        // Pill-shaped segmented control; each Pestana takes weight(1f), so the two get equal
        // halves of the width.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(50))
                .padding(5.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Pestana("BLUETOOTH", selected = tab == PrinterTab.BLUETOOTH, onClick = { tab = PrinterTab.BLUETOOTH }, modifier = Modifier.weight(1f))
            Pestana("USB", selected = tab == PrinterTab.USB, onClick = { tab = PrinterTab.USB }, modifier = Modifier.weight(1f))
        }

        // weight(1f) gives the list the height left between the header and the bottom actions and
        // scrolls inside it, so the banners and the back button stay visible.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each branch maps the string its tab reports to the matching PrinterTransport before
            // calling onSelect.
            when (tab) {
                PrinterTab.BLUETOOTH -> BluetoothTab(context) { address ->
                    onSelect(PrinterTransport.BLUETOOTH, address)
                }
                PrinterTab.USB -> UsbTab(context) { identifier ->
                    onSelect(PrinterTransport.USB, identifier)
                }
                // No device is involved here, so a fixed identifier is sent.
                PrinterTab.SIMULATED -> SimulatedTab {
                    onSelect(PrinterTransport.SIMULATED, "simulada")
                }
            }
        }

        // Info and error are independent, so both banners can show at once, with info first.
        state.info?.let { MessageBanner(it) }
        state.error?.let { MessageBanner(it, isError = true) }

        BottomActions {
            SecondaryButton("VOLVER", onBack)
        }
    }
}

@Composable
private fun BluetoothTab(context: android.content.Context, onSelect: (String) -> Unit) {
    // Seeded from the current check and overwritten by the launcher result.
    var permisoConcedido by remember { mutableStateOf(tienePermisoBluetooth(context)) }
    val pedirPermiso = androidx.activity.compose.rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { concedido -> permisoConcedido = concedido }

    if (!permisoConcedido) {
        // Keyed on Unit, the request launches once while this branch stays composed; a denial
        // leaves the notice up with no new request until the tab is composed again.
        LaunchedEffect(Unit) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                pedirPermiso.launch(Manifest.permission.BLUETOOTH_CONNECT)
            } else {
                // Bajo Android 12 el permiso lo pide el manifiesto, no una llamada
                // al sistema: "concedido" viene de serie.
                permisoConcedido = true
            }
        }
        // Returning here keeps the device list from being read without the permission.
        Aviso("Falta el permiso de Bluetooth para ver los dispositivos emparejados.")
        return
    }

    @Suppress("MissingPermission") // justo arriba, antes del return de arriba, ya lo hemos confirmado
    val dispositivos = remember(permisoConcedido) {
        BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.toList() ?: emptyList()
    }

    // Covers both no adapter and no bonded devices.
    if (dispositivos.isEmpty()) {
        Aviso("Sin dispositivos Bluetooth emparejados. Emparejala primero en los ajustes de Android.")
        return
    }

    dispositivos.forEach { device ->
        Fila(device.name ?: device.address) {
            BotonFila("USAR ESTA") { onSelect(device.address) }
        }
    }
}

@Composable
private fun UsbTab(context: android.content.Context, onSelect: (String) -> Unit) {
    // as? yields null instead of throwing when the service is unavailable.
    val usbManager = remember {
        context.getSystemService(Context.USB_SERVICE) as? android.hardware.usb.UsbManager
    }
    // Sube cada vez que llega la respuesta a la petición de permiso USB, para
    // volver a leer la lista de dispositivos.
    var versionPermiso by remember { mutableStateOf(0) }
    // Registered once when the tab enters composition; onDispose unregisters it when the user
    // switches tabs or leaves, so no receiver outlives the tab.
    DisposableEffect(Unit) {
        val receptor = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                // Only the action is checked and the counter bumped; the granted answer is not
                // read here, because the recomposition that follows asks hasPermission directly.
                if (intent?.action == ACTION_USB_PERMISSION) {
                    versionPermiso++
                }
            }
        }
        val filtro = android.content.IntentFilter(ACTION_USB_PERMISSION)
        // From API 33 the exported state must be given; RECEIVER_NOT_EXPORTED keeps other apps
        // from sending this action to the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receptor, filtro, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receptor, filtro)
        }
        onDispose { context.unregisterReceiver(receptor) }
    }
    // The receiver above is already registered at this point and is still released by onDispose.
    if (usbManager == null) {
        Aviso("Este dispositivo no tiene USB host.")
        return
    }

    // Keyed on the counter: it starts at 0, one permission reply makes it 1 and the device map is
    // read again, which also picks up devices plugged in since the last read.
    val dispositivos = remember(versionPermiso) {
        usbManager.deviceList.values.toList()
    }

    if (dispositivos.isEmpty()) {
        Aviso("Sin dispositivos USB conectados ahora mismo.")
        return
    }

    dispositivos.forEach { device ->
        val identifier = "${device.vendorId}:${device.productId}"
        // Checked on every composition rather than remembered, so after a reply the row switches
        // from the permission button to the select button.
        val tienePermiso = usbManager.hasPermission(device)
        Fila(device.productName ?: identifier) {
            if (tienePermiso) {
                BotonFila("USAR ESTA") { onSelect(identifier) }
            } else {
                BotonFila("DAR PERMISO") {
                    // Request code 0 with an extra-less intent gives every device's button the
                    // same PendingIntent; from Android 12 a mutability flag is required, and this
                    // one is immutable.
                    val pendingIntent = PendingIntent.getBroadcast(
                        context,
                        0,
                        Intent(ACTION_USB_PERMISSION),
                        PendingIntent.FLAG_IMMUTABLE,
                    )
                    // The system shows its own dialog and sends ACTION_USB_PERMISSION when the
                    // user answers.
                    usbManager.requestPermission(device, pendingIntent)
                }
            }
        }
    }
}

@Composable
private fun SimulatedTab(onClick: () -> Unit) {
    // Explains that sales are still recorded but the ticket is shown on screen, and warns against
    // using it at real events.
    Aviso(
        "Sin impresora de verdad: la venta se registra igual, pero en vez de imprimir se enseña en pantalla lo que habria salido. Solo para probar el flujo en un movil sin impresora a mano -nunca en un terminal de un evento real, el papel es el unico control de que ya se ha servido-."
    )
    SecondaryButton("USAR IMPRESORA SIMULADA", onClick)
}

@Composable
private fun Pestana(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) colors.onSurface else Color.Transparent)
            .clickable(role = Role.Tab, onClick = onClick)
            .heightIn(min = 44.dp)
            .padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) colors.background else colors.onSurfaceVariant,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium.copy(
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.3.sp,
            ),
        )
    }
}

@Composable
private fun Fila(texto: String, contenido: @Composable () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(20.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            texto,
            modifier = Modifier
                .weight(1f)
                .padding(end = 12.dp),
            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold),
        )
        contenido()
    }
}

@Composable
private fun BotonFila(label: String, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.height(48.dp),
        shape = RoundedCornerShape(50),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 16.dp),
        border = androidx.compose.foundation.BorderStroke(2.dp, MaterialTheme.colorScheme.outline),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
    ) {
        Text(
            label,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge.copy(
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 0.3.sp,
            ),
        )
    }
}

@Composable
private fun Aviso(texto: String) {
    Text(
        texto,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium.copy(fontSize = 15.sp, lineHeight = 21.sp),
    )
}

private fun tienePermisoBluetooth(context: android.content.Context): Boolean {
    // BLUETOOTH_CONNECT only exists from API 31, so older versions report true; from S on the
    // permission is checked at runtime.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
    return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
        PackageManager.PERMISSION_GRANTED
}
