/*
 * Shows a live total across all cajas for the current profile and asks the caller to refresh it
 * every three seconds while the screen stays composed. Everything is read from state.cajasTotal;
 * the caller's onRefresh is expected to update that state, which recomposes the screen. The
 * content area switches between a loading spinner, an error banner and a profile-specific live
 * card. Going back is handed to onBack.
 */
package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drabenia.nfccoin.core.Profile
import com.drabenia.nfccoin.ui.UiState
import com.drabenia.nfccoin.ui.components.BottomActions
import com.drabenia.nfccoin.ui.components.BusyIndicator
import com.drabenia.nfccoin.ui.components.MessageBanner
import com.drabenia.nfccoin.ui.components.SecondaryButton
import kotlinx.coroutines.delay

@Composable
fun CajasTotalScreen(
    state: UiState,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning early from a composable draws nothing and skips the polling effect below, so
    // polling also stops whenever cajasTotal turns null.
    val cajasTotal = state.cajasTotal ?: return
    val isRecarga = cajasTotal.profile == Profile.RECARGA
    // Polling en vivo cada 3 s para que las cifras se actualicen solas mientras
    // se mantiene en pantalla; se cancela al salir de la pantalla.
    LaunchedEffect(cajasTotal.profile) {
        // The delay runs before each refresh, so the first onRefresh fires 3 s after entry, not at
        // once. Keying the effect on profile restarts the loop if the profile changes.
        while (true) {
            delay(3_000)
            onRefresh()
        }
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "TODAS LAS ${cajasTotal.profile.label.uppercase()}",
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp),
        )
        val data = cajasTotal.data
        // weight(1f) gives this scrolling area the leftover height, which keeps BottomActions
        // pinned at the bottom. Without data the contents are centred vertically; once data exists
        // they stack from the top.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(
                10.dp,
                if (data == null) Alignment.CenterVertically else Alignment.Top,
            ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The busy check comes before the error case, so a loading spinner replaces any error
            // while no data exists. If there is no data, no busy flag and no error, the area stays
            // empty.
            when {
                data == null && cajasTotal.busy -> {
                    BusyIndicator(text = "Sumando todas las cajas...")
                }
                data == null -> {
                    cajasTotal.error?.let { err ->
                        MessageBanner(text = err, isError = true)
                    }
                }
                // RECARGA gets TaquillaLiveCard; every other profile gets BarraLiveCard.
                isRecarga -> TaquillaLiveCard(data)
                else -> BarraLiveCard(data)
            }
            // Refreshes that happen after data has arrived keep the card on screen and add this
            // smaller indicator below it.
            if (cajasTotal.busy && data != null) {
                BusyIndicator(text = "Actualizando...")
            }
        }
        BottomActions {
            SecondaryButton("VOLVER", onBack)
        }
    }
}
