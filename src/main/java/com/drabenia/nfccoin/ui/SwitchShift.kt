/*
 * Forwards the given Profile unchanged to the view model's switchShift on each call.
 */
package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.core.Profile

internal class SwitchShift(private val viewModel: MainViewModel) : (Profile) -> Unit {
    override fun invoke(profile: Profile) {
        viewModel.switchShift(profile)
    }
}
