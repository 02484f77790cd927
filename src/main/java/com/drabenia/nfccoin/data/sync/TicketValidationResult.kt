/*
 * Holds the outcome of a ticket check; valid is true only for an exact "VALID" result, and the
 * trailing fields default to null or false.
 */
package com.drabenia.nfccoin.data.sync

data class TicketValidationResult(
    val result: String,
    val ticketTypeName: String?,
    val holderName: String?,
    val ticketTypeRef: String?=null,
    val ticketCode: String?=null,
    val entitlementGranted: Boolean=false,
    val guardianName: String?=null
){ val valid: Boolean get() = result == "VALID" }
