package com.drabenia.nfccoin.data

import com.drabenia.nfccoin.data.db.PaymentMethod
import kotlin.jvm.internal.Ref

internal suspend fun authorizeWithCoin(
    repository: CoinRepository,
    authorizedUidHex: Ref.ObjectRef<String?>,
    degraded: Ref.BooleanRef,
    transactionId: String,
    type: String,
    amountCents: Long?,
    paymentMethod: PaymentMethod?,
    voucherId: String?,
    uid: String,
    counter: Long,
    balanceCents: Long
) {
    // Set before authorizeSale runs, so the uid stays recorded even if that call throws.
    authorizedUidHex.element = uid
    // A null amount falls back to the balance read, and the voucher is sent only for ONLINE.
    degraded.element = repository.authorizeSale(
        transactionId, uid, counter, balanceCents, type,
        amountCents ?: balanceCents,
        paymentMethod?.name,
        if (paymentMethod == PaymentMethod.ONLINE) voucherId else null
    )
}
