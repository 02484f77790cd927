package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.data.sync.CoinApiClient
import com.drabenia.nfccoin.ui.components.BannerTone

/**
 * Process a scanned ticket payload end to end. Tries the live validate API first;
 * falls back to offline validation when there is no client or the server answers
 * ERROR, then offers any entitlement the ticket carries.
 */
internal class TicketScanAction(
    private val client: CoinApiClient?,
    private val text: String,
    private val clientScanId: String,
    private val operatorId: Long?,
    private val model: MainViewModel,
) {
    suspend operator fun invoke() {
        val remote = client?.validateTicket(text, clientScanId, operatorId = operatorId)
        // An ERROR result is handled like no answer at all and takes the offline path.
        val feedback = if (remote != null && remote.result != "ERROR") {
            model.ticketScanFeedback(remote)
        } else {
            model.validateTicketOffline(text, clientScanId, operatorId)
        }
        // scanGeneration rises on every scan, so identical feedback still counts as a new scan.
        model._state.value = model._state.value.copy(
            scanGeneration = model._state.value.scanGeneration + 1,
            scanFeedback = feedback,
        )
        // Without a server code, the third dot-separated part of the trimmed text is used, e.g.
        // "a.b.c" gives "c"; empty or over 64 chars gives null.
        val code = (remote?.ticketCode ?: text.trim().split(".").getOrNull(2))
            ?.takeIf { it.isNotEmpty() && it.length <= 64 }
        if (remote != null && remote.result != "ERROR") {
            // Offer the ticket's entitlement; the local snapshot store supplies the
            // type ref when the server omits it.
            val offerRef = remote.ticketTypeRef ?: code?.let { model.ticketSnapshotStore.lookup(it)?.ticketTypeRef }
            val offerGranted = remote.entitlementGranted
            // VALID and ALREADY_USED results suppress the offer modal.
            val suppressOffer = remote.result == "VALID" || remote.result == "ALREADY_USED"
            model.offerEntitlement(code, offerRef, offerGranted, suppressOffer = suppressOffer)
        } else {
            // No usable server result: take the type ref from the local snapshot store;
            // the entitlement is never granted offline here.
            val offerRef = code?.let { model.ticketSnapshotStore.lookup(it)?.ticketTypeRef }
            // Offline, a successful validation suppresses the offer.
            val suppressOffer = feedback.tone == BannerTone.SUCCESS
            model.offerEntitlement(code, offerRef, activeOffline = false, suppressOffer = suppressOffer)
        }
    }
}
