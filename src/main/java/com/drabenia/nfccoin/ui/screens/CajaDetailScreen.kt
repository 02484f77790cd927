package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drabenia.nfccoin.core.Hora
import com.drabenia.nfccoin.core.Money
import com.drabenia.nfccoin.core.Profile
import com.drabenia.nfccoin.data.sync.CajaLastClosure
import com.drabenia.nfccoin.data.sync.CajaLiveData
import com.drabenia.nfccoin.ui.UiState
import com.drabenia.nfccoin.ui.components.BottomActions
import com.drabenia.nfccoin.ui.components.BusyIndicator
import com.drabenia.nfccoin.ui.components.MessageBanner
import com.drabenia.nfccoin.ui.components.SecondaryButton

import kotlinx.coroutines.delay

/** Formato de la fecha del último cierre (rótulo "TURNO CERRADO {fecha}"). */
private val formatoCierre = Hora.formato("dd/MM/yy - HH:mm'h'")

/**
 * Detalle de una caja. El contenido depende del perfil de la terminal ([UiState.cajas]): en
 * **recarga** es la vista de TAQUILLA; en **bar** es la vista de BARRA. Mientras consulta sin datos
 * muestra un [BusyIndicator]; con datos, en vivo (abierta) o el último cierre (cerrada); sin datos y
 * sin consulta en curso, el error si lo hay ([UiState.cajaDetail]). Refresca cada 3 s mientras se
 * muestra.
 */
@Composable
fun CajaDetailScreen(state: UiState, onRefresh: () -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // With no detail the screen draws nothing and returns before LaunchedEffect, so no polling
    // starts.
    val detalle = state.cajaDetail ?: return
    // A null cajas list counts as not RECARGA, so the BARRA view is used.
    val esRecarga = state.cajas?.profile == Profile.RECARGA
    // Sondeo cada 3 s mientras la pantalla está en composición; se reinicia si cambia el operador y
    // LaunchedEffect cancela el bucle al salir de la pantalla.
    LaunchedEffect(detalle.operatorId) {
        // The delay comes before the first call, so the first refresh happens 3 s after entering,
        // not immediately.
        while (true) {
            delay(3_000)
            onRefresh()
        }
    }
    val dato = detalle.data
    // Con datos, la cabecera lleva el operador en mayúsculas y su badge; sin datos, solo el rótulo.
    val tag = if (esRecarga) "CAJA DE" else "TURNO DE"
    // uppercase() is locale-independent, so the operator name is capitalised the same on every
    // device.
    val label = if (dato != null) "$tag ${dato.operatorName.uppercase()}" else tag
    Column(modifier = modifier.fillMaxSize().padding(20.dp)) {
        Text(
            text = label,
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.fillMaxWidth(),
        )
        if (dato != null) {
            OrgBadge(
                text = when {
                    // abierta is checked first, so an open caja shows "ACTIVO" under either
                    // profile; only closed ones differ by profile.
                    dato.abierta -> "ACTIVO"
                    esRecarga -> "CERRADA"
                    else -> "TURNO CERRADO"
                },
                active = dato.abierta,
                modifier = Modifier.padding(top = 8.dp, bottom = 12.dp),
            )
        }
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp, androidx.compose.ui.Alignment.Top.takeIf { dato != null } ?: androidx.compose.ui.Alignment.CenterVertically),
            horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
        ) {
            // The order matters: while a query is running and there is no data, the spinner wins
            // over any leftover error. With no data, no query and no error, nothing is drawn.
            when {
                dato == null && detalle.busy -> BusyIndicator("Consultando...")
                dato == null -> detalle.error?.let { MessageBanner(it, isError = true) }
                esRecarga && dato.abierta -> TaquillaLiveCard(dato)
                esRecarga -> TaquillaCerradaCard(dato.lastClosure)
                dato.abierta -> BarraLiveCard(dato)
                else -> BarraCerradaCard(dato.lastClosure)
            }
            // When data is already shown, a refresh adds this indicator below the card instead of
            // replacing it, so the figures stay visible during the 3 s polling.
            if (detalle.busy && dato != null) BusyIndicator("Actualizando...")
        }
        BottomActions {
            SecondaryButton(text = "VOLVER", onClick = onBack)
        }
    }
}

/**
 * Datos en vivo de una caja de TAQUILLA: los totales de recargas y devoluciones (las devoluciones en
 * negativo), cada uno con su desglose en efectivo/tarjeta, y debajo el balance.
 */
@Composable
fun TaquillaLiveCard(d: CajaLiveData) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = androidx.compose.ui.Alignment.Start,
    ) {
        EnVivoRotulo()
        MovimientoConDesglose("TOTAL RECARGAS", d.topupCents, d.topupCashCents, d.topupCardCents)
        // Refunds are negated here, so refundCents 1500 is passed as -1500 and shown with a minus
        // sign. The stored values stay positive.
        MovimientoConDesglose(
            "TOTAL DEVOLUCIONES",
            -d.refundCents,
            -d.refundCashCents,
            -d.refundCardCents,
        )
        OrgCifra("BALANCE", Money.format(d.balanceCents), modifier = Modifier.padding(top = 4.dp))
    }
}

/**
 * Datos en vivo de una caja de BARRA: el total cobrado y el desglose por producto (etiqueta ×
 * cantidad, a la derecha su importe).
 */
@Composable
fun BarraLiveCard(d: CajaLiveData) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = androidx.compose.ui.Alignment.Start,
    ) {
        EnVivoRotulo()
        OrgCifra("Total cobrado", Money.format(d.chargeCents))
        if (d.products.isNotEmpty()) {
            OrgPanel {
                // divider is false for the first row, so the first product has no line above it.
                d.products.forEachIndexed { index, product ->
                    OrgPanelRow("${product.label} x ${product.quantity}", Money.format(product.totalCents), divider = index > 0)
                }
            }
        }
    }
}

/**
 * Último cierre de un turno de BARRA: el total cobrado en grande sobre un panel "TURNO CERRADO …"
 * con el desglose por producto (etiqueta × cantidad, a la derecha su importe). Sin cierre, un aviso.
 */
@Composable
private fun BarraCerradaCard(closure: CajaLastClosure?) {
    // With no closure, only the notice is shown and no figure or panel is drawn.
    if (closure == null) {
        MessageBanner("Este turno todavia no ha cerrado ninguna vez.")
        return
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = androidx.compose.ui.Alignment.Start,
    ) {
        OrgCifra("Total cobrado", Money.format(closure.chargeCents))
        // closedAtMs is taken as epoch milliseconds, as java.util.Date expects.
        OrgPanel(title = "TURNO CERRADO ${formatoCierre.format(java.util.Date(closure.closedAtMs))}") {
            // Same row layout as the live card; the first row carries no divider.
            closure.products.forEachIndexed { index, product ->
                OrgPanelRow(
                    "${product.label} x ${product.quantity}",
                    Money.format(product.totalCents),
                    divider = index > 0,
                )
            }
        }
    }
}

/**
 * Último cierre de una caja de TAQUILLA: recargas y devoluciones con su desglose, lo que debería
 * haber, un panel con lo esperado en efectivo (y su fórmula) y en tarjeta, y un panel "CIERRE DE
 * CAJA" con lo declarado a la izquierda y la diferencia a la derecha: con borde si es 0, sobre fondo
 * de error si no. Sin cierre, un aviso.
 */
@Composable
private fun TaquillaCerradaCard(closure: CajaLastClosure?) {
    // With no closure, only the notice is shown and no totals or closing panel are drawn.
    if (closure == null) {
        MessageBanner("Esta taquilla todavia no ha cerrado ningun turno.")
        return
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = androidx.compose.ui.Alignment.Start,
    ) {
        MovimientoConDesglose("TOTAL RECARGAS", closure.topupCents, closure.topupCashCents, closure.topupCardCents)
        // Same sign rule as the live card: refund totals are shown negative.
        MovimientoConDesglose(
            "TOTAL DEVOLUCIONES",
            -closure.refundCents,
            -closure.refundCashCents,
            -closure.refundCardCents,
        )
        OrgCifra("DEBERIA HABER", Money.format(closure.expectedTotalCents), modifier = Modifier.padding(top = 4.dp))
        OrgPanel {
            OrgPanelRow("En efectivo", Money.format(closure.expectedCashCents), divider = false)
            // Fórmula del total esperado en efectivo.
            Text(
                text = "${Money.format(closure.topupCashCents - closure.refundCashCents)} + " +
                    "${Money.format(closure.openingCashCents)} Cambio inicial",
                style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 8.dp),
            )
            OrgPanelRow("En tarjeta", Money.format(closure.expectedCardCents), divider = true)
        }
        OrgPanel {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = androidx.compose.ui.Alignment.Start,
                ) {
                    OrgPanelHeader("CIERRE DE CAJA")
                    OrgPanelRow("Efectivo", Money.format(closure.declaredCashCents), divider = false)
                    OrgPanelRow("Tarjeta", Money.format(closure.expectedCardCents), divider = true)
                }
                // Diferencia del cierre: neutra con borde si es exactamente 0, sobre fondo de error si no.
                val cuadra = closure.differenceCents == 0L
                val cajaShape = RoundedCornerShape(16.dp)
                val cajaFondo = if (cuadra) {
                    Modifier.border(2.dp, MaterialTheme.colorScheme.outline, cajaShape)
                } else {
                    Modifier.background(MaterialTheme.colorScheme.error, cajaShape)
                }
                Box(
                    modifier = Modifier
                        .then(cajaFondo)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    contentAlignment = androidx.compose.ui.Alignment.TopStart,
                ) {
                    Text(
                        text = Money.format(closure.differenceCents),
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.ExtraBold),
                        color = if (cuadra) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onError,
                    )
                }
            }
        }
    }
}

/**
 * Panel de un movimiento (recargas/devoluciones): la cabecera con el rótulo a la izquierda y el total
 * a la derecha, y debajo las filas "Efectivo"/"Tarjeta" del desglose. El signo de los importes lo
 * decide el llamador.
 */
@Composable
private fun MovimientoConDesglose(titulo: String, totalCents: Long, cashCents: Long, cardCents: Long) {
    OrgPanel {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            // The weight lets a long title wrap while the total keeps its full width on the right.
            OrgPanelHeader(titulo, Modifier.weight(1f))
            Text(
                text = Money.format(totalCents),
                style = orgValorStyle(),
                modifier = Modifier.padding(start = 12.dp),
            )
        }
        OrgPanelRow("Efectivo", Money.format(cashCents), divider = false)
        OrgPanelRow("Tarjeta", Money.format(cardCents), divider = true)
    }
}

/** Rótulo "DATOS EN VIVO" con su punto color secondary, encima de los datos de una caja abierta. */
@Composable
private fun EnVivoRotulo() {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        Text(
            text = "DATOS EN VIVO",
            style = orgRotuloStyle(),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
        )
        Box(
            modifier = Modifier
                .size(8.dp)
                .background(MaterialTheme.colorScheme.secondary, androidx.compose.foundation.shape.CircleShape),
        )
    }
}

/** Estilo de los rótulos en mayúsculas (cabeceras de panel y etiquetas de cifra). */
@Composable
fun orgRotuloStyle(): TextStyle =
    MaterialTheme.typography.labelMedium.copy(
        fontSize = 12.sp,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = 1.sp,
    )

/** Estilo de los importes a la derecha de las filas de panel. */
@Composable
fun orgValorStyle(): TextStyle =
    MaterialTheme.typography.bodyLarge.copy(
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
    )

/** Panel redondeado con fondo surface; con [title], lleva una cabecera encima del contenido. */
@Composable
fun OrgPanel(
    modifier: Modifier = Modifier,
    title: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(24.dp))
            .padding(horizontal = 16.dp, vertical = 6.dp),
    ) {
        // Without a title the content starts right under the panel's top padding.
        if (title != null) {
            OrgPanelHeader(title, Modifier.padding(top = 10.dp, bottom = 4.dp))
        }
        content()
    }
}

/** Cabecera de panel con el estilo de rótulo. */
@Composable
fun OrgPanelHeader(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = orgRotuloStyle(),
    )
}

/** Fila etiqueta/importe de un panel; con [divider], una línea fina la separa de la anterior. */
@Composable
fun OrgPanelRow(label: String, value: String, divider: Boolean, color: Color = Color.Unspecified) {
    // The divider is drawn above the row, so it separates the row from the previous one.
    if (divider) {
        HorizontalDivider(
            thickness = 1.dp,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.07f),
        )
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f).padding(end = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
        )
        Text(
            text = value,
            color = color,
            textAlign = TextAlign.End,
            style = orgValorStyle(),
        )
    }
}

/** Cifra destacada: el rótulo encima y el valor en grande, en una sola línea. */
@Composable
fun OrgCifra(etiqueta: String, valor: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = etiqueta,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = orgRotuloStyle(),
        )
        // maxLines = 1 keeps the large figure on one line; a value too wide for the screen is
        // clipped rather than wrapped.
        Text(
            text = valor,
            maxLines = 1,
            style = MaterialTheme.typography.displayMedium.copy(
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-1).sp,
                lineHeight = 44.sp,
            ),
        )
    }
}

/** Etiqueta de estado: rellena si está activa, con borde sobre surfaceVariant si no. */
@Composable
fun OrgBadge(text: String, active: Boolean, modifier: Modifier = Modifier) {
    val colorScheme = MaterialTheme.colorScheme
    // 50 percent corners turn the badge into a pill whatever its height.
    val shape = RoundedCornerShape(50)
    val style = MaterialTheme.typography.labelMedium.copy(
        fontSize = 11.sp,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = 0.4.sp,
    )
    val color = if (active) colorScheme.onSecondaryContainer else colorScheme.onSurfaceVariant
    val fondo = if (active) {
        Modifier.background(colorScheme.secondaryContainer, shape)
    } else {
        Modifier
            .background(colorScheme.surfaceVariant, shape)
            .border(1.dp, colorScheme.outline, shape)
    }
    Text(
        text = text,
        modifier = modifier.then(fondo).padding(horizontal = 9.dp, vertical = 3.dp),
        color = color,
        style = style,
    )
}

/** Elemento de lista pulsable: título, badge, "Ver" y una flecha. */
@Composable
fun OrgListItem(title: String, onClick: () -> Unit, badge: @Composable () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .heightIn(min = 60.dp)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium.copy(fontSize = 17.sp, fontWeight = FontWeight.Bold),
            )
            badge()
        }
        Text(
            text = "Ver",
            modifier = Modifier.padding(start = 12.dp),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            style = MaterialTheme.typography.titleMedium.copy(fontSize = 15.sp, fontWeight = FontWeight.Bold),
        )
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onPrimaryContainer,
        )
    }
}
