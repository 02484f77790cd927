package com.drabenia.nfccoin.ui.screens

/**
 * Label plus the handler run on tap; one big button of the home menu.
 */
internal data class DockAction(val text: String, val onClick: () -> Unit)
