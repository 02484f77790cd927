package com.drabenia.nfccoin.ui.screens

/**
 * Label plus the handler run on tap; visible only in this file.
 */
private data class DockAction(val text: String, val onClick: () -> Unit)
