/*
 * Function1 over the data.db PaymentMethod type; invoke passes the chosen method unchanged to
 * viewModel.selectPaymentMethod.
 */
package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.data.db.PaymentMethod

internal class SelectPaymentMethodRef(
    private val viewModel: MainViewModel,
) : Function1<PaymentMethod, Unit> by { method: PaymentMethod ->
    viewModel.selectPaymentMethod(method)
}
