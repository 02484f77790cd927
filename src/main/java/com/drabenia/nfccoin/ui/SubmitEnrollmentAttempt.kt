package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.data.sync.CoinApiClient
import com.drabenia.nfccoin.data.sync.ProvisioningPayload

/**
 * Envía el emparejamiento del terminal. [client] null ⇒ null, sin llamada.
 */
suspend fun submitEnrollmentAttempt(
    client: CoinApiClient?,
    form: EnrollmentForm,
    viewModel: MainViewModel
): ProvisioningPayload? = client?.enroll(
    code = form.code,
    terminalUuid = viewModel.settings.terminalId,
    publicKeyBase64 = viewModel.terminalPublicKey(),
    form.name
)
