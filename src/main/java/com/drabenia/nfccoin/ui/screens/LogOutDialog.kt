package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabenia.nfccoin.ui.UiState

/**
 * Confirmación de "Salir del evento". La redacción CAMBIA según el estado de
 * la cola:
 *
 *  · Con operaciones pendientes: "quedan N sin enviar, conéctalo antes de
 *    irte". Solo se ofrece el botón de acuse.
 *
 *  · Sin pendientes: se ofrecen salir y cancelar, y el texto deja explícito
 *    que hará falta un alta nueva.
 *
 * Si el evento no tiene nombre, el texto usa "este evento".
 */
val DialogoShape: Shape = RoundedCornerShape(28.dp)

@Composable
fun LogOutDialog(
    state: UiState,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Read once so that the title, the body and both button slots branch on the same count within
    // one composition.
    val pendientes = state.pendingSyncCount
    // ifBlank also catches whitespace-only names. The fallback shows only in the no-pending
    // branch, because the pending text never names the event.
    val evento = state.eventName.ifBlank { "este evento" }
    val superficie = MaterialTheme.colorScheme.surface

    // With zero tonal elevation, Material 3 adds no elevation tint, so the container shows exactly
    // the theme surface colour.
    AlertDialog(
        onDismissRequest = onDismiss,
        shape = DialogoShape,
        containerColor = superficie,
        tonalElevation = 0.dp,
        title = {
            DialogoTitulo(if (pendientes > 0) "Todavia no" else "\u00bfSalir del evento?")
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Any count above zero takes the warning wording, even a single operation.
                if (pendientes > 0) {
                    Text(
                        text = "Quedan $pendientes operaciones sin enviar. Al salir del " +
                            "evento este telefono pierde el permiso para subirlas.",
                        style = dialogoCuerpo(),
                    )
                    Text(
                        text = "Conecta este telefono con el servidor para que la cola se envie, " +
                            "y vuelve a intentarlo.",
                        style = dialogoCuerpo(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    Text(
                        text = "Este telefono dejara de pertenecer a $evento.",
                        style = dialogoCuerpo(),
                    )
                    Text(
                        text = "Para operar de nuevo hara falta darlo de alta en un evento " +
                            "-este mismo u otro distinto.",
                        style = dialogoCuerpo(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
        confirmButton = {
            if (pendientes == 0) {
                // Leaving is offered only at exactly zero pending operations; this and the dismiss
                // slot below test the same condition.
                DialogoBoton("SALIR DEL EVENTO", onClick = onConfirm)
            } else {
                // While operations are pending, the confirm slot calls onDismiss, so onConfirm
                // cannot be reached until the queue is empty.
                DialogoBoton("ENTENDIDO", onClick = onDismiss)
            }
        },
        dismissButton = {
            // Con pendientes no hay acción destructiva que ofrecer: el único
            // botón es el de acuse.
            if (pendientes == 0) DialogoBoton("CANCELAR", onClick = onDismiss)
        },
    )
}

/**
 * Título del diálogo: `headlineSmall` del tema con tamaño, peso, espaciado e
 * interlineado propios.
 */
@Composable
fun DialogoTitulo(text: String) {
    // copy keeps the theme's font family and other fields, and replaces only the size, weight,
    // spacing and line height.
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.headlineSmall.copy(
            fontSize = 24.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = (-0.5).sp,
            lineHeight = 28.sp,
        ),
    )
}

/** Cuerpo del diálogo: `bodyLarge` a 16sp con interlineado de 22sp. */
@Composable
fun dialogoCuerpo(): TextStyle = MaterialTheme.typography.bodyLarge.copy(
    fontSize = 16.sp,
    lineHeight = 22.sp,
)

/**
 * Acción de diálogo: TextButton con altura mínima de toque de 48dp y el texto
 * en `labelLarge` del tema, más grande y grueso.
 *
 * La variante (confirmar vs cancelar) la decide quién la pone como
 * confirmButton o dismissButton del AlertDialog.
 */
@Composable
fun DialogoBoton(text: String, onClick: () -> Unit) {
    // The 48dp minimum height keeps the touch target usable even with the narrow 14dp horizontal
    // padding.
    TextButton(
        onClick = onClick,
        modifier = Modifier.defaultMinSize(minHeight = 48.dp),
        // Píldora.
        shape = RoundedCornerShape(50),
        colors = ButtonDefaults.textButtonColors(
            contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
        ),
        contentPadding = PaddingValues(horizontal = 14.dp),
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelLarge.copy(
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 0.3.sp,
            ),
        )
    }
}
