/*
 * Builds newline-separated UTF-8 byte strings for the sync payloads: operation events, operator,
 * product, cash-desk and watchlist batches, shift closures, ticket snapshot metadata, access
 * configuration and terminal provisioning. Each builder writes a prefix constant as the first line
 * and then its fields in a fixed order, joined with LF and with no trailing newline. Batch
 * builders write a header that holds the item count, followed by a fixed number of lines per item,
 * so the total line count follows from the header and the format. Several older layouts keep their
 * own prefix constant, and some keep their own builder. Newer formats add fields after the
 * existing ones and do not reorder them. The object holds no state, so each call stands alone.
 */
package com.drabenia.nfccoin.sync

import java.util.Locale

/**
 * Cadenas canónicas de los paquetes de sincronización.
 *
 * Cada valor se codifica de forma fija: texto ausente/nulo = "-",
 * números = decimal, separador = LF.
 */
object Canonical {

    /**
     * Each prefix is the first line of its payload and tells kinds and layouts apart; changing a
     * value changes every byte string built with it.
     */
    const val EVENT_PREFIX = "COINEVT9"
    const val OPERATORS_PREFIX = "COINOPS2"
    /**
     * Legacy prefixes keep the identifiers of older layouts next to the current ones.
     */
    const val LEGACY_OPERATORS_PREFIX_V1 = "COINOPS1"
    const val PRODUCTS_PREFIX = "COINPROD1"
    const val PRODUCTS_PREFIX_V2 = "COINPROD2"
    const val PRODUCTS_PREFIX_V3 = "COINPROD3"
    const val PRODUCTS_PREFIX_V4 = "COINPROD4"
    const val SHIFT_PREFIX = "COINSHIFT7"
    const val LEGACY_SHIFT_PREFIX_V2 = "COINSHIFT2"
    const val LEGACY_SHIFT_PREFIX_V3 = "COINSHIFT3"
    const val LEGACY_SHIFT_PREFIX_V4 = "COINSHIFT4"
    const val CASH_DESKS_PREFIX = "COINDESK1"
    const val WATCHLIST_PREFIX = "COINWL1"
    const val TICKET_SNAPSHOT_PREFIX = "TIXSNAP1"
    const val TICKET_SNAPSHOT_PREFIX_V2 = "TIXSNAP2"
    const val ACCESS_CONFIG_PREFIX = "COINACC1"
    const val ACCESS_CONFIG_PREFIX_V2 = "COINACC2"
    const val ACCESS_CONFIG_PREFIX_V3 = "COINACC3"
    const val PROVISIONING_PREFIX = "COINPROV6"
    const val LEGACY_PROVISIONING_PREFIX_V2 = "COINPROV2"
    const val LEGACY_PROVISIONING_PREFIX_V3 = "COINPROV3"
    const val LEGACY_PROVISIONING_PREFIX_V4 = "COINPROV4"
    const val LEGACY_PROVISIONING_PREFIX_V5 = "COINPROV5"

    /**
     * Marker written for missing values. text() and number() collapse null and empty input into
     * it, so a null and an empty string encode to the same line.
     */
    private const val ABSENT = "-"

    /**
     * Examples: null gives "-", an empty string gives "-", and "abc" stays "abc". A blank string
     * such as " " is kept as it is, unlike the category check in products().
     */
    private fun text(value: String?): String = if (value.isNullOrEmpty()) ABSENT else value
    /**
     * A null gives "-" and 42L gives "42". Non-null Long parameters elsewhere call toString()
     * directly and never produce the marker.
     */
    private fun number(value: Long?): String = value?.toString() ?: ABSENT

    /** Un operador del lote de sincronización con su hash de PIN. */
    data class OperatorLine(
        val id: Long,
        val name: String,
        val role: String,
        val pinHash: String,
    )

    /** Un producto del catálogo que se sincroniza. */
    data class ProductLine(
        val id: Long,
        val name: String,
        val priceCents: Long,
        val kind: String,
        val position: Int,
        val colorIndex: Int,
        /** Tipo de consumición (formato v2 en adelante). */
        val consumptionType: Int? = null,
        /** Categoría de agrupación en la barra (formato v3 en adelante). */
        val category: String? = null,
        /** Contiene alcohol (formato v4). */
        val containsAlcohol: Boolean = false,
    )

    /** Cadena canónica de un evento de operación. */
    fun event(
        transactionId: String,
        companyId: Long,
        eventId: Int,
        terminalUuid: String,
        uid: String,
        coinId: Long?,
        type: String,
        amountCents: Long,
        previousBalanceCents: Long,
        newBalanceCents: Long,
        counter: Long,
        deviceTimeMs: Long?,
        slotWritten: String?,
        reissueOfUid: String?,
        operatorId: Long?,
        operatorName: String?,
        paymentMethod: String?,
        saleLines: String?,
        cashCents: Long = 0,
        cardCents: Long = 0,
        courtesyReason: String? = null,
        voucherId: String? = null,
        onlineCents: Long = 0,
        stockBatchId: Long? = null,
        previousFlags: Long? = null,
        newFlags: Long? = null,
        consumptionsUsed: String? = null,
        ticketCode: String? = null,
    ): ByteArray {
        /**
         * The field order is the layout: 29 lines, with the prefix first and ticketCode last.
         * Nullable and free-text values go through text() or number(), while amounts and counters
         * are plain decimals. For example, coinId = null becomes "-" and amountCents = -500
         * becomes "-500". The defaulted cash, card and online amounts still write "0".
         */
        val parts = listOf(
            EVENT_PREFIX, text(transactionId), companyId.toString(), eventId.toString(),
            text(terminalUuid), text(uid), number(coinId), text(type),
            amountCents.toString(), previousBalanceCents.toString(), newBalanceCents.toString(),
            counter.toString(), number(deviceTimeMs), text(slotWritten), text(reissueOfUid),
            number(operatorId), text(operatorName),
            text(paymentMethod), text(saleLines),
            cashCents.toString(), cardCents.toString(),
            text(courtesyReason),
            text(voucherId),
            onlineCents.toString(),
            number(stockBatchId),
            number(previousFlags), number(newFlags),
            text(consumptionsUsed),
            text(ticketCode),
        )
        /**
         * Lines are joined with LF, with no trailing newline, and then encoded as UTF-8. Non-ASCII
         * text changes the byte length but not the line count.
         */
        return parts.joinToString("\n").toByteArray(Charsets.UTF_8)
    }

    /** Sobre del lote de operadores. */
    fun operators(
        eventId: Int,
        version: Long,
        generatedAtMs: Long,
        expiresAtMs: Long,
        operators: List<OperatorLine>,
    ): ByteArray {
        // The header has six lines: prefix, eventId, version, generatedAtMs, expiresAtMs and the
        // operator count. For example, two operators give 6 + 2×4 = 14 lines.
        val parts = mutableListOf(
            OPERATORS_PREFIX, eventId.toString(), version.toString(),
            generatedAtMs.toString(), expiresAtMs.toString(), operators.size.toString(),
        )
        // Each operator adds exactly four lines in this order. name, role and pinHash are appended
        // as they are, not through text(), so an empty value stays an empty line instead of "-".
        operators.forEach { op ->
            parts += op.id.toString()
            parts += op.name
            parts += op.role
            parts += op.pinHash
        }
        return parts.joinToString("\n").toByteArray(Charsets.UTF_8)
    }

    /** Formato anterior, sin el rol del operador. */
    fun legacyOperatorsV1(
        eventId: Int,
        version: Long,
        generatedAtMs: Long,
        expiresAtMs: Long,
        operators: List<OperatorLine>,
    ): ByteArray {
        // The header is the same as in operators() but uses the legacy prefix. Each operator adds
        // three lines because role is left out, so two operators give 6 + 2×3 = 12 lines.
        val parts = mutableListOf(
            LEGACY_OPERATORS_PREFIX_V1, eventId.toString(), version.toString(),
            generatedAtMs.toString(), expiresAtMs.toString(), operators.size.toString(),
        )
        operators.forEach { op ->
            parts += op.id.toString()
            parts += op.name
            parts += op.pinHash
        }
        return parts.joinToString("\n").toByteArray(Charsets.UTF_8)
    }

    /**
     * Sobre del catálogo de productos.
     *
     * El formato v2 añade el tipo de consumición por producto; v3
     * además la categoría de barra; v4 añade `containsAlcohol` (0/1, campo
     * AÑADIDO al final, igual que v3). Cada versión conserva el layout
     * anterior.
     */
    fun products(
        eventId: Int,
        version: Long,
        generatedAtMs: Long,
        products: List<ProductLine>,
        format: Int = 1,
    ): ByteArray {
        // A format of 2, 3 or 4 selects the matching prefix; any other value, including the
        // default 1, uses the first prefix. The header has five lines and no expiry, unlike
        // operators() and cashDesks().
        val parts = mutableListOf(
            when (format) {
                2 -> PRODUCTS_PREFIX_V2
                3 -> PRODUCTS_PREFIX_V3
                4 -> PRODUCTS_PREFIX_V4
                else -> PRODUCTS_PREFIX
            },
            eventId.toString(), version.toString(),
            generatedAtMs.toString(), products.size.toString(),
        )
        // Each product has six base lines, and the optional fields below follow them in version
        // order. In format 4, one product takes 9 lines and the whole payload 5 + 9 = 14.
        products.forEach { p ->
            parts += p.id.toString()
            parts += p.name
            parts += p.priceCents.toString()
            parts += p.kind
            parts += p.position.toString()
            parts += p.colorIndex.toString()
            // A null consumptionType becomes "-", while 0 is written as "0".
            if (format >= 2) parts += (p.consumptionType?.toString() ?: ABSENT)
            // Unlike text(), this also treats a blank category such as " " as missing and writes
            // "-".
            if (format >= 3) parts += p.category?.takeIf { it.isNotBlank() } ?: ABSENT
            // The flag is written as "1" or "0", never as true/false, like the other booleans in
            // this object.
            if (format >= 4) parts += if (p.containsAlcohol) "1" else "0"
        }
        return parts.joinToString("\n").toByteArray(Charsets.UTF_8)
    }

    /** Cadena canónica de un cierre de turno. */
    fun shiftClosure(
        closureId: String,
        companyId: Long,
        eventId: Int,
        terminalUuid: String,
        operatorId: Long?,
        operatorName: String?,
        openedAtMs: Long,
        closedAtMs: Long,
        topupCents: Long,
        topups: Int,
        chargeCents: Long,
        charges: Int,
        refundCents: Long,
        refunds: Int,
        topupCashCents: Long,
        topupCardCents: Long,
        refundCashCents: Long,
        refundCardCents: Long,
        declaredCashCents: Long,
        role: String?,
        /** Efectivo inicial de la caja. */
        openingCashCents: Long = 0,
        topupCourtesyCents: Long = 0,
        topupOnlineCents: Long = 0,
        refundOnlineCents: Long = 0,
        kind: String? = null,
        /** Caja física del cierre; puede ser null. */
        cashDeskId: Long? = null,
    ): ByteArray {
        // Twenty-seven lines in a fixed order, with role, kind and cashDeskId placed among or
        // after the money totals. The defaulted fields still write "0" or "-", so the line count
        // does not depend on which arguments are passed.
        val parts = listOf(
            SHIFT_PREFIX,
            text(closureId),
            companyId.toString(),
            eventId.toString(),
            text(terminalUuid),
            number(operatorId),
            text(operatorName),
            openedAtMs.toString(),
            closedAtMs.toString(),
            topupCents.toString(),
            topups.toString(),
            chargeCents.toString(),
            charges.toString(),
            refundCents.toString(),
            refunds.toString(),
            topupCashCents.toString(),
            topupCardCents.toString(),
            refundCashCents.toString(),
            refundCardCents.toString(),
            declaredCashCents.toString(),
            text(role),
            openingCashCents.toString(),
            topupCourtesyCents.toString(),
            topupOnlineCents.toString(),
            refundOnlineCents.toString(),
            text(kind),
            number(cashDeskId),
        )
        return parts.joinToString("\n").toByteArray(Charsets.UTF_8)
    }

    /** Una caja física del lote de cajas. */
    data class CashDeskLine(
        val id: Long,
        val name: String,
        val qrToken: String,
        val closed: Boolean,
    )

    /**
     * Builds the cash-desk batch: a six-line header like the one in operators(), then four lines
     * per desk. Three desks give 6 + 3×4 = 18 lines.
     */
    fun cashDesks(
        eventId: Int,
        version: Long,
        generatedAtMs: Long,
        expiresAtMs: Long,
        desks: List<CashDeskLine>,
    ): ByteArray {
        val parts = mutableListOf(
            CASH_DESKS_PREFIX,
            eventId.toString(),
            version.toString(),
            generatedAtMs.toString(),
            expiresAtMs.toString(),
            desks.size.toString(),
        )
        /**
         * name and qrToken are appended as they are, without the absent marker.
         */
        desks.forEach {
            parts += it.id.toString()
            parts += it.name
            parts += it.qrToken
            // The closed state is written as "1" or "0".
            parts += if (it.closed) "1" else "0"
        }
        return parts.joinToString("\n").toByteArray(Charsets.UTF_8)
    }

    /** Sobre de la lista de vigilancia; los UIDs se pasan a mayúsculas. */
    fun watchlist(
        eventId: Int,
        version: Long,
        generatedAtMs: Long,
        expiresAtMs: Long,
        uids: List<String>,
    ): ByteArray {
        // Six-line header with the same shape as the operator and cash-desk batches; the count is
        // the list size, duplicates included.
        val parts = mutableListOf(
            WATCHLIST_PREFIX,
            eventId.toString(),
            version.toString(),
            generatedAtMs.toString(),
            expiresAtMs.toString(),
            uids.size.toString(),
        )
        // UIDs are upper-cased with Locale.ROOT, so the result does not depend on the device
        // locale; "04a1b2" becomes "04A1B2".
        uids.forEach { parts += it.uppercase(Locale.ROOT) }
        return parts.joinToString("\n").toByteArray(Charsets.UTF_8)
    }

    /** Metadatos del snapshot de entradas; las filas se ligan mediante `rowsHash`. */
    fun ticketSnapshot(
        eventId: Int,
        version: Long,
        generatedAtMs: Long,
        reentry: Boolean,
        rowsHash: String,
        /** 2 usa el prefijo TIXSNAP2; cualquier otro valor, TIXSNAP1. */
        format: Int = 1,
    ): ByteArray {
        // Six fixed lines with no item list. reentry is written as "1" or "0", and rowsHash is
        // written as it is on the last line.
        val parts = listOf(
            if (format == 2) TICKET_SNAPSHOT_PREFIX_V2 else TICKET_SNAPSHOT_PREFIX,
            eventId.toString(),
            version.toString(),
            generatedAtMs.toString(),
            if (reentry) "1" else "0",
            rowsHash,
        )
        return parts.joinToString("\n").toByteArray(Charsets.UTF_8)
    }

    /** Un tipo de ticket de la configuración de acceso. */
    data class AccessTicketTypeLine(
        val ref: String,
        val name: String,
        val daysMask: Int,
        val accessClass: Int,
        val consumptions: List<Int>,
        val minor: Boolean = false,
    )

    /** Configuración de acceso; el formato 2 añade `minor` y el 3 `testCoinsUntilMs`. */
    fun accessConfig(
        eventId: Int,
        generatedAtMs: Long,
        cutoffHour: Int,
        days: List<String>,
        classes: List<String>,
        consumptionTypes: List<String>,
        ticketTypes: List<AccessTicketTypeLine>,
        format: Int = 1,
        testCoinsUntilMs: Long = 0,
    ): ByteArray {
        /**
         * A format of 3 or higher selects the third prefix, 2 selects the second, and anything
         * else selects the first. Unlike products(), values above 3 map to the newest prefix. The
         * header ends with the day count, and .also appends the day names right after it.
         */
        val parts = mutableListOf(
            when {
                format >= 3 -> ACCESS_CONFIG_PREFIX_V3
                format == 2 -> ACCESS_CONFIG_PREFIX_V2
                else -> ACCESS_CONFIG_PREFIX
            },
            eventId.toString(), generatedAtMs.toString(), cutoffHour.toString(),
            days.size.toString(),
        ).also { it += days }
        /**
         * Each list is preceded by its own size, then that many lines. For example, days
         * ["D1","D2"] give "2", "D1", "D2".
         */
        parts += classes.size.toString()
        parts += classes
        parts += consumptionTypes.size.toString()
        parts += consumptionTypes
        parts += ticketTypes.size.toString()
        /**
         * Each ticket type adds five lines, or six from format 2 on.
         */
        ticketTypes.forEach { tt ->
            parts += tt.ref
            parts += tt.name
            parts += tt.daysMask.toString()
            parts += tt.accessClass.toString()
            // All consumptions share one line, joined with commas: [1, 3] gives "1,3", and an
            // empty list gives an empty line.
            parts += tt.consumptions.joinToString(",")
            if (format >= 2) parts += if (tt.minor) "1" else "0"
        }
        /**
         * From format 3 on, this value is written once after all ticket types, as the final line.
         * The default 0 is written as "0".
         */
        if (format >= 3) parts += testCoinsUntilMs.toString()
        return parts.joinToString("\n").toByteArray(Charsets.UTF_8)
    }

    /** Paquete de aprovisionamiento del terminal (formato V6). */
    fun provisioning(
        companyId: Long,
        eventId: Int,
        keyVersion: Int,
        role: String,
        terminalUuid: String,
        masterKeyBase64: String,
        issuedAtMs: Long,
        allowDegradedPayments: Boolean,
        allowDegradedTopups: Boolean,
        coinPriceCents: Long,
        eventServerUrl: String,
        cloudUrl: String,
        voucherPublicKeyBase64: String = "",
    ): ByteArray {
        // Fourteen lines: the V5 layout with the voucher key added at the end. The URLs and the
        // voucher key go through text(), so an empty value becomes "-". role, terminalUuid and
        // masterKeyBase64 are written as they are.
        val parts = listOf(
            PROVISIONING_PREFIX, companyId.toString(), eventId.toString(),
            keyVersion.toString(), role, terminalUuid, masterKeyBase64,
            issuedAtMs.toString(),
            if (allowDegradedPayments) "1" else "0",
            if (allowDegradedTopups) "1" else "0",
            coinPriceCents.toString(), text(eventServerUrl), text(cloudUrl),
            text(voucherPublicKeyBase64),
        )
        return parts.joinToString("\n").toByteArray(Charsets.UTF_8)
    }

    /** Formato V5, sin la clave pública de voucher. */
    fun legacyProvisioningV5(
        companyId: Long,
        eventId: Int,
        keyVersion: Int,
        role: String,
        terminalUuid: String,
        masterKeyBase64: String,
        issuedAtMs: Long,
        allowDegradedPayments: Boolean,
        allowDegradedTopups: Boolean,
        coinPriceCents: Long,
        eventServerUrl: String,
        cloudUrl: String,
    ): ByteArray {
        // Thirteen lines, the same as provisioning() apart from the prefix and the missing last
        // field.
        val parts = listOf(
            LEGACY_PROVISIONING_PREFIX_V5, companyId.toString(), eventId.toString(),
            keyVersion.toString(), role, terminalUuid, masterKeyBase64,
            issuedAtMs.toString(),
            if (allowDegradedPayments) "1" else "0",
            if (allowDegradedTopups) "1" else "0",
            coinPriceCents.toString(), text(eventServerUrl), text(cloudUrl),
        )
        return parts.joinToString("\n").toByteArray(Charsets.UTF_8)
    }

    /** Formato V4, sin las URLs de servidor. */
    fun legacyProvisioningV4(
        companyId: Long,
        eventId: Int,
        keyVersion: Int,
        role: String,
        terminalUuid: String,
        masterKeyBase64: String,
        issuedAtMs: Long,
        allowDegradedPayments: Boolean,
        allowDegradedTopups: Boolean,
        coinPriceCents: Long,
    ): ByteArray {
        // Eleven lines: both URLs are left out, so the payload ends at coinPriceCents.
        val parts = listOf(
            LEGACY_PROVISIONING_PREFIX_V4, companyId.toString(), eventId.toString(),
            keyVersion.toString(), role, terminalUuid, masterKeyBase64,
            issuedAtMs.toString(),
            if (allowDegradedPayments) "1" else "0",
            if (allowDegradedTopups) "1" else "0",
            coinPriceCents.toString(),
        )
        return parts.joinToString("\n").toByteArray(Charsets.UTF_8)
    }

    /**
     * Builds the V3 provisioning layout: ten lines ending with both degraded-mode flags as "1" or
     * "0", with no coin price.
     */
    fun legacyProvisioningV3(
        companyId: Long,
        eventId: Int,
        keyVersion: Int,
        role: String,
        terminalUuid: String,
        masterKeyBase64: String,
        issuedAtMs: Long,
        allowDegradedPayments: Boolean,
        allowDegradedTopups: Boolean,
    ): ByteArray {
        val parts = listOf(
            LEGACY_PROVISIONING_PREFIX_V3, companyId.toString(), eventId.toString(),
            keyVersion.toString(), role, terminalUuid, masterKeyBase64,
            issuedAtMs.toString(),
            if (allowDegradedPayments) "1" else "0",
            if (allowDegradedTopups) "1" else "0",
        )
        return parts.joinToString("\n").toByteArray(Charsets.UTF_8)
    }

    /**
     * Builds the V2 provisioning layout: nine lines with only the degraded-payments flag. Each
     * newer provisioning builder keeps these fields in the same order after its own prefix and
     * appends more.
     */
    fun legacyProvisioningV2(
        companyId: Long,
        eventId: Int,
        keyVersion: Int,
        role: String,
        terminalUuid: String,
        masterKeyBase64: String,
        issuedAtMs: Long,
        allowDegradedPayments: Boolean,
    ): ByteArray {
        val parts = listOf(
            LEGACY_PROVISIONING_PREFIX_V2, companyId.toString(), eventId.toString(),
            keyVersion.toString(), role, terminalUuid, masterKeyBase64,
            issuedAtMs.toString(), if (allowDegradedPayments) "1" else "0",
        )
        return parts.joinToString("\n").toByteArray(Charsets.UTF_8)
    }
}
