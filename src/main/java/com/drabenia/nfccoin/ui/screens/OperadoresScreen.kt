/*
 * Renders an operators menu with one full-width button for each of three terminal roles and a back
 * action at the bottom. Each button calls its own navigation callback. It also shows how many
 * terminals of that role are connected. OperadoresScreen looks up each count in the UiState map by
 * a string key and passes it to OperadorDoor. OperadorDoor hides the count line when that value is
 * null.
 */
package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabenia.nfccoin.core.Profile
import com.drabenia.nfccoin.ui.UiState
import com.drabenia.nfccoin.ui.components.BottomActions
import com.drabenia.nfccoin.ui.components.SecondaryButton

@Composable
fun OperadoresScreen(
    state: UiState,
    onViewTaquilla: () -> Unit,
    onViewBarra: () -> Unit,
    onViewAcceso: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxSize().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("OPERADORES", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.fillMaxWidth())
        // weight(1f) gives this column the height left after the header and BottomActions, so the
        // buttons are centred vertically in that space and the back action stays at the bottom.
        Column(Modifier.weight(1f).fillMaxWidth().padding(top = 24.dp),
               verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
               horizontalAlignment = Alignment.Start) {
            // A role missing from the map gives null, which hides the count line. A stored 0 still
            // shows "0 terminales conectados".
            OperadorDoor(Profile.RECARGA, state.terminalsOnlineByRole["RECARGA"], onViewTaquilla)
            OperadorDoor(Profile.BARRA, state.terminalsOnlineByRole["BARRA"], onViewBarra)
            // The explicit label replaces the default text that would otherwise come from the
            // profile.
            OperadorDoor(Profile.PORTERO, state.terminalsOnlineByRole["PORTERO"], onViewAcceso, label = "CONTROL DE ACCESO")
        }
        BottomActions { SecondaryButton("VOLVER", onBack) }
    }
}

/**
 * Unless the caller passes a label, the button text is the profile's label in upper case.
 */
@Composable
private fun OperadorDoor(
    profile: Profile,
    online: Int?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    label: String = profile.label.uppercase(),
) {
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 76.dp),
        shape = RoundedCornerShape(28.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
        ),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 10.dp),
    ) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
            Text("VER", style = MaterialTheme.typography.labelMedium.copy(fontSize = 11.sp, fontWeight = FontWeight.Bold),
                 color = LocalContentColor.current.copy(alpha = 0.85f))
            Text(label, style = MaterialTheme.typography.titleLarge.copy(fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.4).sp))
            if (online != null) {
                // Only exactly 1 takes the singular. For example, 3 gives "3 terminales
                // conectados", and 0 also takes the plural form.
                Text(if (online == 1) "1 terminal conectado" else "$online terminales conectados",
                     style = MaterialTheme.typography.labelMedium.copy(fontSize = 11.sp, fontWeight = FontWeight.Bold))
            }
        }
    }
}
