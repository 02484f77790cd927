package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabenia.nfccoin.ui.ServerConnection
import com.drabenia.nfccoin.ui.UiState
import com.drabenia.nfccoin.ui.components.BigButton
import com.drabenia.nfccoin.ui.components.BusyIndicator
import com.drabenia.nfccoin.ui.components.BottomActions
import com.drabenia.nfccoin.ui.components.MessageBanner
import com.drabenia.nfccoin.ui.components.SecondaryButton
import com.drabenia.nfccoin.ui.components.Wordmark

/**
 * Pantalla de alta del terminal.
 *
 *  - Por defecto NO se pide la URL: solo el PIN de 4 cifras y el estado
 *    de conexión con el servidor.
 *
 *  - "Otra forma de entrar" (solo aparece si no encontró servidor) pasa al
 *    modo manual, que añade el campo de la URL del servidor.
 *
 *  - "ENTRAR" solo se habilita con el servidor conectado y el PIN completo.
 *
 * Si el estado no trae formulario de alta, no se pinta nada.
 */
@Composable
fun EnrollmentScreen(
    state: UiState,
    onServerUrlChange: (String) -> Unit,
    onCodeChange: (String) -> Unit,
    onShowManual: () -> Unit,
    onSearch: () -> Unit,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
    onDemo: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A state without an enrollment form draws nothing, not even the bottom actions.
    val form = state.enrollment ?: return

    // The inner column takes the remaining height through weight(1f), which gives its scroll a
    // bounded height and keeps BottomActions pinned below it.
    Column(modifier = modifier.fillMaxSize().padding(20.dp)) {
        /* ── Contenido: arriba con el formulario visible, centrado
           verticalmente si no. En pantallas bajas el Column hace scroll
           en vez de aplastar el contenido. */
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement =
                Arrangement.spacedBy(
                    16.dp,
                    if (form.showForm) Alignment.Top else Alignment.CenterVertically,
                ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The wordmark gets less bottom space when the form is shown, since the content then
            // starts at the top rather than centred.
            Wordmark(Modifier.padding(bottom = if (form.showForm) 8.dp else 20.dp), 64.dp, true)

            Text(
                "Introduce tu PIN de 4 cifras. Te lo da el organizador.",
                style =
                    MaterialTheme.typography.bodyMedium.copy(
                        fontSize = 15.sp,
                        lineHeight = 21.sp,
                    ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )

            OutlinedTextField(
                value = form.code,
                onValueChange = { nuevo -> onCodeChange(nuevo.filter(Char::isDigit).take(4)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("PIN") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                textStyle =
                    MaterialTheme.typography.headlineMedium.copy(
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 12.sp,
                        textAlign = TextAlign.Center,
                    ),
                shape = CampoShape,
                colors = campoColors(),
            )

            if (form.manual) {
                // The discovery message is shown only in manual mode, styled as information rather
                // than an error.
                form.discoveryMessage?.let { MessageBanner(text = it, isError = false) }

                // Unlike the PIN, the server text is passed to onServerUrlChange unchanged.
                OutlinedTextField(
                    value = form.serverUrl,
                    onValueChange = onServerUrlChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Servidor") },
                    placeholder = { Text("192.168.1.20:4000", fontSize = 18.sp) },
                    singleLine = true,
                    shape = CampoShape,
                    colors = campoColors(),
                )
            }

            ConnectionRow(connection = form.connection, onSearch = onSearch)

            // El error se muestra tal cual llega, sin prefijo.
            form.error?.let { MessageBanner(text = it, isError = true) }
        }

        /* ── Acción fija abajo ── */
        BottomActions {
            // While busy the button is replaced by the indicator, so onSubmit cannot fire again
            // from here until busy clears.
            if (form.busy) {
                BusyIndicator(
                    text = "Dando de alta el terminal...",
                    modifier = Modifier.padding(vertical = 12.dp),
                )
            } else {
                // Enabled only with a connected server and a four-character code. Because of the
                // PIN filter, that means exactly four digits.
                BigButton(
                    text = "ENTRAR",
                    onClick = onSubmit,
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                    enabled = form.connection == ServerConnection.CONNECTED && form.code.length == 4,
                )
            }

            /* Secundaria "OTRA FORMA DE ENTRAR" — abre el modo manual. Solo
               con descubrimiento FALLIDO y fuera del modo manual: en
               SEARCHING y en CONNECTED no hace falta, y [ConnectionRow] ya
               anuncia el estado. */
            val puedeAbrirManual =
                !form.manual &&
                    !form.discovering &&
                    form.connection == ServerConnection.NOT_FOUND
            // discovering and connection are checked separately. The button stays hidden while a
            // search runs, even if connection still reads NOT_FOUND.
            if (puedeAbrirManual) {
                SecondaryButton(text = "OTRA FORMA DE ENTRAR", onClick = onShowManual)
            }
        }
    }
}

/** Forma redondeada que usan los campos de esta pantalla. */
private val CampoShape = RoundedCornerShape(16.dp)

/**
 * Colores de campo: fondo superficie, borde `outline` sin foco y
 * `onSurface` con foco, cursor primario y etiqueta `onSurfaceVariant`.
 */
@Composable
private fun campoColors(): TextFieldColors =
    OutlinedTextFieldDefaults.colors(
        unfocusedBorderColor = MaterialTheme.colorScheme.outline,
        focusedBorderColor = MaterialTheme.colorScheme.onSurface,
        unfocusedContainerColor = MaterialTheme.colorScheme.surface,
        focusedContainerColor = MaterialTheme.colorScheme.surface,
        focusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
        unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
        cursorColor = MaterialTheme.colorScheme.primary,
    )

/**
 * Indicador de estado del descubrimiento + acción de reintentar cuando no
 * se encontró servidor.
 */
@Composable
private fun ConnectionRow(
    connection: ServerConnection,
    onSearch: () -> Unit,
    centered: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    // Only CONNECTED gets the container colours. SEARCHING and NOT_FOUND share the neutral pair
    // and differ only in label.
    val (bulletColor, textColor) =
        when (connection) {
            ServerConnection.CONNECTED -> colors.secondaryContainer to colors.onSecondaryContainer
            else -> colors.surfaceVariant to colors.onSurfaceVariant
        }
    // `centered` only changes horizontal alignment. This screen uses the default, start-aligned.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (centered) Alignment.CenterHorizontally else Alignment.Start,
    ) {
        Row(
            modifier =
                Modifier
                    .background(bulletColor, RoundedCornerShape(50))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An 8 dp dot, filled when connected and drawn as a 1.5 dp ring otherwise, so the
            // state also shows by shape, not colour alone.
            Box(
                modifier =
                    Modifier
                        .size(8.dp)
                        .then(
                            if (connection == ServerConnection.CONNECTED) {
                                Modifier.background(textColor, CircleShape)
                            } else {
                                Modifier.border(1.5.dp, textColor, CircleShape)
                            },
                        ),
            )
            // This `when` has no else branch, so adding a value to ServerConnection stops this
            // from compiling until it gets a label. The leading spaces are removed by trimStart;
            // the gap between dot and text comes from spacedBy.
            val label =
                when (connection) {
                    ServerConnection.CONNECTED -> "  Conectado"
                    ServerConnection.SEARCHING -> "  Buscando servidor..."
                    ServerConnection.NOT_FOUND -> "  Sin servidor"
                }
            Text(
                label.trimStart(),
                style =
                    MaterialTheme.typography.labelMedium.copy(
                        fontSize = 13.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 0.4.sp,
                    ),
                color = textColor,
            )
        }
        // Reintentar solo tiene sentido cuando el descubrimiento PARÓ sin
        // encontrar nada: en SEARCHING está en curso y en CONNECTED ya
        // hay servidor.
        if (connection == ServerConnection.NOT_FOUND) {
            SecondaryButton(
                text = "BUSCAR SERVIDOR",
                onClick = onSearch,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
    }
}
