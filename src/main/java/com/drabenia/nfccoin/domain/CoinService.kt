package com.drabenia.nfccoin.domain

import com.drabenia.nfccoin.core.CoinConfig
import com.drabenia.nfccoin.core.CoinEntitlements
import com.drabenia.nfccoin.core.CoinException
import com.drabenia.nfccoin.core.CoinHeader
import com.drabenia.nfccoin.core.CoinLayout
import com.drabenia.nfccoin.core.CoinPrice
import com.drabenia.nfccoin.core.CoinState
import com.drabenia.nfccoin.core.EntitlementGrant
import com.drabenia.nfccoin.core.Hex
import com.drabenia.nfccoin.core.Ndef
import com.drabenia.nfccoin.core.SlotId
import com.drabenia.nfccoin.crypto.CoinKeyDerivation
import com.drabenia.nfccoin.crypto.CoinKeys
import com.drabenia.nfccoin.crypto.SlotCipher
import com.drabenia.nfccoin.nfc.CoinTag
import com.drabenia.nfccoin.nfc.Ntag213Commands
import com.drabenia.nfccoin.nfc.Ntag213Protection
import kotlinx.coroutines.delay

/**
 * Servicio de dominio: lee, valida y modifica una moneda NTAG213 (cabecera + dos slots
 * cifrados con AES-GCM), aplicando las reglas que el chip no puede aplicar por si solo
 * (sin saldo negativo, limite de saldo, contador siempre creciente).
 */
class CoinService(
    private val keyDerivation: CoinKeyDerivation,
    private val slotCipher: SlotCipher = SlotCipher(),
    private val config: CoinConfig = CoinConfig(),
    private val clock: () -> Long = WallClock,
    /**
     * Comprobacion previa a escribir una moneda leida. Recibe (uid en hexadecimal,
     * contador leido, saldo leido) y puede lanzar una [CoinException] para impedir la
     * escritura. Por defecto no comprueba nada.
     *
     * Se invoca en recargas, cobros, devoluciones y abonos; no en la inicializacion.
     */
    private val preWriteGuard: suspend (
        uidHex: String,
        counter: Long,
        balanceCents: Long,
    ) -> Unit = { _, _, _ -> },
    /** Nombre legible del evento de la app, para no enseñar solo el numero al rechazar. */
    private val eventName: () -> String = { "" },
    /**
     * Fin de la ventana de tiempo de las monedas de prueba, comparado con [clock].
     * Se consulta en cada operacion, no una vez al arrancar. Por defecto 0: las
     * monedas de prueba no se admiten.
     */
    private val testCoinsUntilMs: () -> Long = { 0L },
) {
    private fun requireTestCoinAllowed(flags: Int) {
        // Bit 0x80000 marks a test coin. With the default limit of 0, any clock value rejects it.
        if (flags and 0x80000 != 0 && clock() >= testCoinsUntilMs()) {
            throw CoinException.TestCoinNotAllowed()
        }
    }

    /**
     * Lee y evalua la moneda. Lanza una [CoinException] concreta si el formato es
     * desconocido o pertenece a otro evento, y devuelve la instantanea con el estado
     * de cada slot.
     */
    suspend fun readCoin(tag: CoinTag): CoinSnapshot {
        val uid = tag.getUid()
        val keys = keyDerivation.derive(uid)
        return try {
            readCoinWithKeys(tag, uid, keys)
        } finally {
            // The keys are wiped even when reading throws.
            keys.wipe()
        }
    }

    private suspend fun readCoinWithKeys(
        tag: CoinTag,
        uid: ByteArray,
        keys: CoinKeys,
    ): CoinSnapshot {
        // 26 pages of 4 bytes give 104 bytes starting at page 14. The header is bytes 0-15 (pages
        // 14-17), slot A is bytes 16-59 (pages 18-28) and slot B is bytes 60-103 (pages 29-39).
        val blob = tag.readPages(CoinLayout.HEADER_PAGE, 26)
        val headerBytes = blob.copyOfRange(0, 16)
        // Tag vacio (todo a ceros): la moneda no esta inicializada.
        if (blob.any { it != 0.toByte() }) {
            var header = CoinHeader.parseOrNull(headerBytes)
                // Hay datos pero no son nuestros: chip inicializado por otro sistema.
                ?: throw CoinException.InvalidTag(
                    "Cabecera MAGIC no encontrada (leido ${Hex.encode(headerBytes.copyOfRange(0, 4))})",
                )
            val rawA = blob.copyOfRange(16, 60)
            val rawB = blob.copyOfRange(60, 104)
            var headerNeedsRewrite = false
            // The slot AAD is built from the header, so a half-written header would make both
            // slots unreadable. Recovery reads companyId, eventId and keyVersion from the raw
            // bytes and tries candidates instead of rejecting the coin at once.
            if (!CoinHeader.isSupportedVersion(header.formatVersion)) {
                // Version no soportada: puede ser una cabecera a medio escribir. Se
                // recupera si algun slot se descifra con una cabecera candidata como AAD.
                header = recoverTornHeader(uid, keys, headerBytes, rawA, rawB)
                    ?: throw CoinException.UnsupportedFormat(header.formatVersion)
                // The recovered candidate may already be version 5, but page 15 still holds the
                // unreadable value, so the next slot write must rewrite it.
                headerNeedsRewrite = true
            }

            // Un terminal sin provisionar (empresa 0) solo acepta monedas sin provisionar.
            if (keyDerivation.companyId == 0L &&
                !header.isUnprovisioned
            ) {
                throw CoinException.TerminalNotEnrolled(header.companyId)
            }

            val aad = SlotCipher.buildAad(uid, header)
            val slotA = SlotStatus(SlotId.A, rawA, slotCipher.open(keys.aesKey, rawA, aad, header.formatVersion))
            val slotB = SlotStatus(SlotId.B, rawB, slotCipher.open(keys.aesKey, rawB, aad, header.formatVersion))
            val target = SlotSelector.select(slotA, slotB)
            val state = when (target) {
                SlotId.A -> slotA.state
                SlotId.B -> slotB.state
                null -> null
            }

            // Sin estado legible: si la cabecera es de otra empresa, otro evento u otra
            // version de claves, se informa de ello.
            if (state == null) {
                if (header.companyId != keyDerivation.companyId) {
                    throw CoinException.WrongCompany(header.companyId, keyDerivation.companyId)
                }
                if (header.eventId != keyDerivation.eventId) {
                    throw CoinException.WrongEvent(header.eventId, keyDerivation.eventId, eventName().takeUnless { it.isBlank() })
                }
                if (header.keyVersion != keyDerivation.keyVersion) {
                    throw CoinException.WrongKeyVersion(header.keyVersion, keyDerivation.keyVersion)
                }
            }

            // El estado lleva su propio evento. Si no coincide con la cabecera,
            // la moneda es corrupta: rechazar con su propio diagnostico.
            if (state != null && state.eventIdInt != header.eventId) {
                throw CoinException.CorruptedTag(
                    "El evento del estado (${state.eventIdInt}) no coincide con la cabecera (${header.eventId})",
                )
            }

            return CoinSnapshot(uid, header, slotA, slotB, target, state, headerNeedsRewrite)
        }
        throw CoinException.NotInitialized()
    }

    /**
     * Recuperacion de una cabecera con version no soportada: devuelve una cabecera
     * candidata bajo la que algun slot se descifra, o null si no hay ninguna.
     */
    private fun recoverTornHeader(
        uid: ByteArray,
        keys: CoinKeys,
        headerBytes: ByteArray,
        rawA: ByteArray,
        rawB: ByteArray,
    ): CoinHeader? {
        // Header bytes 6-9 are the company (big-endian 32-bit) and 10-11 the event (big-endian
        // 16-bit). For example 0x01 0x2C gives 300. Byte 12 is the key version.
        val companyId = ((headerBytes[6].toLong() and 0xFF) shl 24) or
            ((headerBytes[7].toLong() and 0xFF) shl 16) or
            ((headerBytes[8].toLong() and 0xFF) shl 8) or
            (headerBytes[9].toLong() and 0xFF)
        val eventId = ((headerBytes[10].toInt() and 0xFF) shl 8) or
            (headerBytes[11].toInt() and 0xFF)
        val keyVersion = headerBytes[12].toInt() and 0xFF
        // Empresas candidatas: la que indica la cabecera y la del terminal.
        val companies = listOf(companyId, keyDerivation.companyId).distinct()
        // Version 5 is tried before 4, and the header's company before the terminal's. The first
        // candidate under which either slot opens wins.
        for (version in listOf(CoinHeader.FORMAT_VERSION_5, CoinHeader.FORMAT_VERSION_4)) {
            for (company in companies) {
                if (company !in 0..CoinHeader.MAX_COMPANY_ID) continue
                val candidate = CoinHeader(version, CoinHeader.FLAG_INITIALIZED, company, eventId, keyVersion)
                val aad = SlotCipher.buildAad(uid, candidate)
                // Basta con que un slot se descifre bajo la cabecera candidata.
                if (slotCipher.open(keys.aesKey, rawA, aad, version) != null ||
                    slotCipher.open(keys.aesKey, rawB, aad, version) != null
                ) {
                    return candidate
                }
            }
        }
        return null
    }

    /** Consulta el saldo sin modificar nada. */
    suspend fun readBalance(tag: CoinTag): OperationResult {
        val snapshot = readCoin(tag)
        val state = snapshot.state ?: throw corruptOrUninitialized(snapshot)
        return OperationResult(
            uid = snapshot.uid,
            coinId = state.coinIdLong,
            eventId = state.eventIdInt,
            type = OperationType.READ,
            amountCents = 0,
            previousBalanceCents = state.balanceCentsLong,
            newBalanceCents = state.balanceCentsLong,
            counter = state.counterLong,
            slotWritten = null,
            timestamp = clock(),
            previousFlags = state.flagsLong,
            newFlags = state.flagsLong,
        )
    }

    /** Recarga saldo; [coinPriceCents] es el precio de la moneda, si lo hay. */
    suspend fun credit(
        tag: CoinTag,
        amountCents: Long,
        coinPriceCents: Long = 0,
    ): OperationResult =
        modifyBalance(
            tag,
            amountCents,
            OperationType.CREDIT,
            coinPriceCents = coinPriceCents,
        )

    /** Débito de una cantidad fija. */
    suspend fun debit(
        tag: CoinTag,
        amountCents: Long,
        forbiddenForMinors: Boolean = true,
    ): OperationResult =
        modifyBalance(tag, amountCents, OperationType.DEBIT, forbiddenForMinors = forbiddenForMinors)

    /**
     * Cobro por consumiciones. El importe y las consumiciones usadas se calculan con
     * [ConsumptionPlan] a partir de las consumiciones guardadas en el chip, y se escriben
     * consumiciones, saldo y contador en una sola escritura de slot.
     */
    suspend fun charge(
        tag: CoinTag,
        lines: List<ChargeLine>,
        forbiddenForMinors: Boolean = true,
    ): OperationResult =
        modifyBalance(
            tag,
            requestedAmountCents = 0,
            type = OperationType.DEBIT,
            chargeLines = lines,
            forbiddenForMinors = forbiddenForMinors,
        )

    /**
     * Suma las consumiciones de [grant] a la moneda sin tocar el saldo. Falla si algun
     * contador de consumiciones pasaria de 15.
     */
    suspend fun grant(tag: CoinTag, grant: EntitlementGrant): OperationResult {
        val uid = tag.getUid()
        val keys = keyDerivation.derive(uid)
        try {
            // readCoinWithKeys reuses the keys derived here, so they are derived and wiped once
            // per operation.
            val snapshot = readCoinWithKeys(tag, uid, keys)
            val state = snapshot.state ?: throw corruptOrUninitialized(snapshot)
            // Flag value 2 marks a retired coin. It is rejected before any guard or write.
            if (state.flags and 2u != 0u) {
                throw CoinException.RetiredStockCoin(Hex.encode(uid))
            }
            requireTestCoinAllowed(state.flags.toInt())
            // The guard runs after every rejection that needs no write and before the counter is
            // bumped, so it sees the values read from the chip.
            preWriteGuard(Hex.encode(uid), state.counterLong, state.balanceCentsLong)
            val entitlements = state.entitlements
            val newFlags = try {
                entitlements.plusGrant(grant)
            } catch (e: IllegalArgumentException) {
                // Marca el contador que desbordaria para el mensaje.
                val overflow = (0 until CoinEntitlements.CONSUMPTION_TYPES)
                    .first { i ->
                        entitlements.consumptions(i) +
                            grant.consumptions[i] > CoinEntitlements.MAX_CONSUMPTIONS
                    }
                throw CoinException.TooManyConsumptions(overflow)
            }
            val newCounter = state.counterLong + 1
            // Adding consumptions also bumps the counter even though the balance is unchanged, so
            // every slot write carries a higher counter than the one it replaces.
            if (newCounter > CoinState.MAX_COUNTER) throw CoinException.CounterExhausted(state.counterLong)
            // El saldo no cambia.
            val updated = state.copy(counter = newCounter.toUInt(), flags = newFlags.raw)
            // The write goes to the slot chosen at read time, so the other slot keeps the previous
            // state until this one is confirmed.
            val targetSlot = snapshot.targetSlot
            writeAndVerifySlot(tag, uid, keys, snapshot.header, targetSlot, updated, snapshot.headerNeedsRewrite)
            return OperationResult(
                uid = uid,
                coinId = updated.coinIdLong,
                eventId = updated.eventIdInt,
                type = OperationType.ENTITLE,
                amountCents = 0,
                previousBalanceCents = state.balanceCentsLong,
                newBalanceCents = state.balanceCentsLong,
                counter = newCounter,
                slotWritten = targetSlot,
                timestamp = clock(),
                previousFlags = state.flagsLong,
                newFlags = updated.flagsLong,
            )
        } finally {
            // The keys are wiped on every exit, including guard and write failures.
            keys.wipe()
        }
    }

    /** Devuelve el saldo completo (lo deja a 0) y borra las consumiciones. */
    suspend fun refund(tag: CoinTag): OperationResult =
        modifyBalance(tag, requestedAmountCents = 0, type = OperationType.REFUND)

    /**
     * Núcleo que modifica el saldo. `newCounter = contadorActual + 1`; se escribe en el
     * slot destino y se verifica releyendo y descifrando antes de devolver éxito.
     */
    private suspend fun modifyBalance(
        tag: CoinTag,
        requestedAmountCents: Long,
        type: OperationType,
        coinPriceCents: Long = 0,
        /** Cobro por consumiciones: reemplaza el importe pedido por el importe del plan. */
        chargeLines: List<ChargeLine>? = null,
        forbiddenForMinors: Boolean = false,
    ): OperationResult {
        // Only these three types reach the balance logic, which makes the else branch below
        // unreachable.
        require(type == OperationType.CREDIT || type == OperationType.DEBIT || type == OperationType.REFUND)

        val uid = tag.getUid()
        val keys = keyDerivation.derive(uid)
        try {
            val snapshot = readCoinWithKeys(tag, uid, keys)
            val state = snapshot.state ?: throw corruptOrUninitialized(snapshot)
            if (state.flags and 2u != 0u) {
                throw CoinException.RetiredStockCoin(Hex.encode(uid))
            }
            requireTestCoinAllowed(state.flags.toInt())

            // Lo prohibido a menores no se cobra a una moneda de menor.
            if (type == OperationType.DEBIT && forbiddenForMinors &&
                state.entitlements.isMinor
            ) {
                throw CoinException.MinorRestricted()
            }

            preWriteGuard(Hex.encode(uid), state.counterLong, state.balanceCentsLong)

            val previousBalance = state.balanceCentsLong

            // Cobro por consumiciones: el importe y los contadores salen del chip.
            val plan = chargeLines?.let { lines ->
                ConsumptionPlan.of(lines, state.entitlements)
            }
            // Con plan, el importe lo fija el plan. Un importe 0 solo se admite si el plan
            // consume alguna consumicion; si no, validateAmount lo rechaza.
            val amountCents = when {
                type == OperationType.REFUND -> previousBalance
                plan != null -> plan.moneyCents
                else -> requestedAmountCents
            }
            // This comes before validateAmount, so a refund of a zero balance reports
            // NothingToRefund rather than InvalidAmount.
            if (type == OperationType.REFUND && previousBalance == 0L) {
                throw CoinException.NothingToRefund()
            }
            // Validation is skipped only for a plan that uses consumptions and costs 0. For
            // example, two lines fully covered by stored consumptions give amount 0 and are
            // accepted. A plan that uses nothing always goes through validateAmount.
            if (plan == null || (!plan.usesAny || amountCents != 0L)) {
                validateAmount(amountCents, type)
            }

            // Precio de la moneda: solo en las recargas, y solo si [CoinPrice.feeFor]
            // devuelve un importe positivo. El importe de la recarga debe cubrirlo.
            val fee = if (type == OperationType.CREDIT) CoinPrice.feeFor(coinPriceCents, state.flags.toInt()) else 0L
            if (fee > 0L && !CoinPrice.isEnough(amountCents, fee)) {
                throw CoinException.TopUpBelowCoinPrice(amountCents, fee)
            }

            var newBalance = when (type) {
                // The overflow check applies to the gain after the coin price, but the error
                // reports the full amount paid.
                OperationType.CREDIT -> {
                    // El saldo sube lo que [CoinPrice.balanceGain] deja tras el precio de la moneda.
                    val gain = CoinPrice.balanceGain(amountCents, fee)
                    (previousBalance + gain)
                        .also { if (it > config.maxBalanceCents) {
                            throw CoinException.BalanceOverflow(previousBalance, amountCents, config.maxBalanceCents)
                        } }
                }
                OperationType.DEBIT, OperationType.REFUND -> {
                    if (amountCents > previousBalance) {
                        throw CoinException.InsufficientBalance(previousBalance, amountCents)
                    }
                    previousBalance - amountCents
                }
                else -> error("unreachable")
            }

            // Invariantes que no deberian fallar nunca.
            check(newBalance >= 0) { "El saldo nunca puede ser negativo" }
            // Together with the check above, this keeps the balance within 0..16,777,215 before
            // the unsigned conversion below.
            check(newBalance <= CoinState.ABSOLUTE_MAX_BALANCE_CENTS) { "Saldo fuera de rango" }

            val newCounter = state.counterLong + 1 // el contador no se resetea nunca
            // For example, a stored counter of 16,777,214 can still be written as 16,777,215. A
            // stored counter of 16,777,215 cannot be written again.
            if (newCounter > CoinState.MAX_COUNTER) throw CoinException.CounterExhausted(state.counterLong)

            // The paid mark is only stamped when a coin price was actually charged in this credit.
            val stamped = if (fee > 0L) CoinPrice.markPaid(state.flags.toInt()).toUInt() else state.flags
            // Se descuentan las consumiciones usadas; la devolucion borra todas las
            // consumiciones.
            val withUsage = if (plan != null && plan.usesAny) {
                CoinEntitlements(stamped).minusConsumptions(plan.used).raw
            } else {
                stamped
            }
            // For a refund the plan is null, so consumptions are cleared from the unmodified
            // flags.
            val newFlags = if (type == OperationType.REFUND) CoinEntitlements(withUsage).withoutConsumptions().raw else withUsage
            val updatedState = state.copy(
                counter = newCounter.toUInt(),
                balanceCents = newBalance.toUInt(),
                flags = newFlags,
            )
            val writtenSlot = snapshot.targetSlot
            writeAndVerifySlot(
                tag, uid, keys, snapshot.header, writtenSlot, updatedState, snapshot.headerNeedsRewrite,
            )

            return OperationResult(
                uid = uid,
                coinId = updatedState.coinIdLong,
                eventId = updatedState.eventIdInt,
                type = type,
                amountCents = amountCents,
                previousBalanceCents = previousBalance,
                newBalanceCents = newBalance,
                counter = newCounter,
                slotWritten = writtenSlot,
                timestamp = clock(),
                coinFeeCents = fee,
                previousFlags = state.flagsLong,
                newFlags = updatedState.flagsLong,
                consumptionsUsed = plan?.used,
            )
        } finally {
            keys.wipe()
        }
    }

    private fun validateAmount(amountCents: Long, type: OperationType) {
        if (amountCents <= 0) throw CoinException.InvalidAmount(amountCents, "debe ser mayor que cero")
        // A refund returns the whole balance, which may exceed the per-operation maximum, so it is
        // bounded by the balance limit instead.
        val max = if (type == OperationType.REFUND) config.maxBalanceCents else config.maxOperationCents
        if (amountCents > max) {
            throw CoinException.InvalidAmount(amountCents, "supera el maximo permitido ($max centimos)")
        }
    }

    /**
     * Convierte un tag virgen en una moneda válida. No escribe el saldo directamente: el saldo
     * solo existe encriptado dentro del slot tras esta inicialización.
     *
     * Orden: se borra el slot B, se escriben la cabecera, el slot A y el registro NDEF, se
     * configura la proteccion y se termina con una relectura completa y la comprobacion de
     * la contraseña.
     */
    suspend fun initializeCoin(
        tag: CoinTag,
        coinId: Long,
        initialBalanceCents: Long = 0,
        configureProtection: Boolean = true,
        /** Reescribe aunque el tag ya tenga una moneda valida. */
        force: Boolean = false,
        /**
         * Flags iniciales del estado; solo se conservan los bits 0xE0000. Si lleva el bit
         * de moneda de prueba y su ventana ha caducado, se rechaza antes de escribir nada.
         */
        initialFlags: Int = 0,
    ): OperationResult {
        // The range 0..4,294,967,295 makes the toUInt conversion below lossless.
        require(coinId in 0..0xFFFFFFFFL) { "coinId fuera del rango UInt32" }
        requireTestCoinAllowed(initialFlags)
        // Solo se graban los bits de tipo admitidos.
        val initFlags = (initialFlags and 0xE0000).toUInt()
        val eventId = keyDerivation.eventId
        require(initialBalanceCents in 0..config.maxBalanceCents) { "Saldo inicial fuera de rango" }

        // El formato usa el mapa de memoria del NTAG213. En otros chips las paginas de
        // configuracion estan en otras direcciones y la proteccion no se podria armar.
        val typeVersion = tag.getVersion()
        // The comparison with false lets an unknown model (null) through, and only a chip declared
        // as non-NTAG213 is rejected.
        if (Ntag213Commands.usesNtag213MemoryMap(typeVersion) == false) {
            val model = Ntag213Commands.declaredModelName(typeVersion)
            throw CoinException.InvalidTag(
                if (model != null) {
                    "Este chip es un $model y el sistema usa NTAG213. Tiene las paginas de " +
                        "configuracion en otras direcciones, asi que la proteccion de escritura " +
                        "no se podria armar. Usa un dispositivo del lote correcto."
                } else {
                    "El chip no usa el mapa de memoria del NTAG213: ${Ntag213Commands.describeModel(typeVersion)}"
                },
            )
        }

        val uid = tag.getUid()
        // The key derivation and the NDEF record both use this UID, so it must be exactly 7 bytes.
        if (uid.size != NTAG213_UID_SIZE) {
            throw CoinException.InvalidTag("UID de ${uid.size} bytes, se esperaban $NTAG213_UID_SIZE")
        }
        val keys = keyDerivation.derive(uid)
        try {
            // Sin [force], una moneda ya valida no se reescribe, ni tampoco una de otro
            // evento, otra empresa u otra generacion de claves. Cualquier otro fallo de
            // lectura no bloquea, para poder recuperar un chip dañado.
            if (!force) {
                // Only exceptions from readCoinWithKeys are caught here. The AlreadyInitialized
                // and CoinFromAnotherEvent thrown inside onSuccess and onFailure escape and stop
                // initialisation.
                runCatching { readCoinWithKeys(tag, uid, keys) }
                    .onSuccess { it.state?.let { s -> throw CoinException.AlreadyInitialized(s.coinIdLong, s.balanceCentsLong) } }
                    .onFailure { cause ->
                        when (cause) {
                            is CoinException.WrongEvent ->
                                throw CoinException.CoinFromAnotherEvent(cause.coinEventId, "pertenece a otro evento")
                            is CoinException.WrongCompany ->
                                throw CoinException.CoinFromAnotherEvent(eventId, "pertenece a otra empresa")
                            is CoinException.WrongKeyVersion ->
                                throw CoinException.CoinFromAnotherEvent(eventId, "es de una generacion de claves anterior")
                            else -> Unit
                        }
                    }
            }

            // Un tag con bloqueos de fabrica no sirve como moneda: sus paginas de datos
            // no se pueden reescribir.
            Ntag213Protection.readLockStatus(tag)?.let { status ->
                if (status.anyLock) {
                    throw CoinException.InvalidTag(
                        "Este tag viene bloqueado de fabrica: sus paginas de datos no se pueden " +
                            "reescribir y el bloqueo del NTAG213 no tiene vuelta atras. Suele " +
                            "pasar con dispositivos promocionales que ya traen una URL grabada. " +
                            "Usa un dispositivo virgen.",
                    )
                }
            }

            // Authentication comes before the first write so that re-initialising an already
            // protected coin with force can write its pages.
            ensureWriteAccess(tag, keys)

            val header = CoinHeader.current(
                companyId = keyDerivation.companyId,
                eventId = eventId,
                keyVersion = keyDerivation.keyVersion,
                flags = CoinHeader.FLAG_INITIALIZED,
            )
            // 0. Borrado del slot B: podria guardar un estado antiguo valido que ganara la
            //    seleccion frente al slot A nuevo.
            writeRegion(tag, CoinLayout.SLOT_B_PAGE, ByteArray(CoinLayout.SLOT_SIZE))

            // 1. Cabecera MAGIC.
            writeRegion(tag, CoinLayout.HEADER_PAGE, header.toBytes())

            // 2. Primer slot con el estado inicial bajo la nueva identidad.
            val initialState = CoinState.initial(
                coinId = coinId.toUInt(),
                eventId = eventId.toUShort(),
                balanceCents = initialBalanceCents.toUInt(),
                flags = initFlags,
            )
            writeAndVerifySlot(tag, uid, keys, header, SlotId.A, initialState)

            // 3. Registro NDEF URI con el UID en hexadecimal.
            writeRegion(tag, CoinLayout.NDEF_PAGE, Ndef.buildUriRecordBytes(Hex.encode(uid)))

            if (configureProtection) {
                // 4. Proteccion de escritura con la contraseña derivada.
                Ntag213Protection.configureTagProtection(tag, keys, 4, false, 0, false)
            }

            // 5. Verificación completa releyendo la moneda.
            val finalSnapshot = readCoinWithKeys(tag, uid, keys)
            val verified = finalSnapshot.state
                ?: throw CoinException.CorruptedTag("La verificacion final no pudo descifrar el estado")
            // Company and event are checked on the reread header, since the slot alone would also
            // open under a different header only if the AAD matched.
            if (finalSnapshot.header.eventId != eventId) {
                throw CoinException.CorruptedTag("La cabecera releida no lleva el evento esperado")
            }
            if (finalSnapshot.header.companyId != keyDerivation.companyId) {
                throw CoinException.CorruptedTag("La cabecera releida no lleva la empresa esperada")
            }
            // A fresh coin must read back with its own coinId and a counter of exactly 1.
            if (verified.coinIdLong != coinId || verified.counterLong != 1L) {
                throw CoinException.CorruptedTag(
                    "La verificacion final no coincide (coinId=${verified.coinIdLong}, counter=${verified.counterLong})",
                )
            }

            if (configureProtection) {
                // 6. Un chip que acepta una contraseña incorrecta no protege la escritura.
                val wrongPwd = keys.pwd.copyOf()
                // Flipping every bit of the first byte (0x12 becomes 0xED) makes a password that
                // must differ. The copy leaves keys.pwd intact for step 7.
                wrongPwd[0] = (wrongPwd[0].toInt() xor 0xFF).toByte()
                if (tag.authenticate(wrongPwd)) {
                    throw CoinException.InvalidTag(
                        "Este chip acepta cualquier contrasena: no protege la escritura y no " +
                            "puede usarse como moneda",
                    )
                }
                // 7. La contraseña derivada debe autenticar.
                if (!tag.authenticate(keys.pwd, keys.pack)) {
                    throw CoinException.AuthenticationFailed("La moneda quedo escrita pero PWD_AUTH no valida")
                }
            }

            // There is no previous state, so the previous balance and flags are reported as 0.
            return OperationResult(
                uid = uid,
                coinId = verified.coinIdLong,
                eventId = verified.eventIdInt,
                type = OperationType.INITIALIZE,
                amountCents = initialBalanceCents,
                previousBalanceCents = 0,
                newBalanceCents = verified.balanceCentsLong,
                counter = verified.counterLong,
                slotWritten = SlotId.A,
                timestamp = clock(),
                previousFlags = 0L,
                newFlags = verified.flagsLong,
            )
        } finally {
            keys.wipe()
        }
    }

    /**
     * Sella y escribe un slot completo y lo verifica releyendo y descifrando. Sirve tanto
     * para inicializar como para actualizar saldo. Devuelve la cabecera con la que se sello.
     */
    private suspend fun writeAndVerifySlot(
        tag: CoinTag,
        uid: ByteArray,
        keys: CoinKeys,
        header: CoinHeader,
        slot: SlotId,
        state: CoinState,
        /**
         * Reescribe la pagina de version de la cabecera aunque ya tenga la version actual
         * (por ejemplo, tras recuperar una cabecera).
         */
        rewriteHeader: Boolean = false,
    ): CoinHeader {
        // Un estado que no cabe en el formato actual no se puede reescribir.
        if (!state.fitsCurrentFormat()) {
            throw CoinException.CannotUpgradeFormat(state.counterLong, state.balanceCentsLong)
        }
        // Todo lo que se reescribe pasa al formato 5.
        val writeHeader = header.copy(formatVersion = CoinHeader.FORMAT_VERSION_5)
        // The version page is rewritten when the stored header is not already version 5, or when
        // the caller forces it after a recovered header.
        val rewriteVersionPage = rewriteHeader || header.formatVersion != writeHeader.formatVersion

        val aad = SlotCipher.buildAad(uid, writeHeader)
        val sealed = slotCipher.seal(keys.aesKey, state, aad, writeHeader.formatVersion)
        // 44 bytes is exactly 11 pages, the size of each slot region.
        check(sealed.size == CoinLayout.SLOT_SIZE) { "Slot sellado con tamano incorrecto" }

        // Autenticar antes de escribir, si el chip lo exige.
        ensureWriteAccess(tag, keys)
        writeRegion(tag, CoinLayout.slotFirstPage(slot), sealed)

        // Se relee y descifra el slot antes de tocar la version de la cabecera.
        val readBack = readBackConfirming(tag, slot)
        if (!readBack.contentEquals(sealed)) {
            // If the reread matches but is shorter, firstDiff is -1 and the first slot page is
            // reported. For example, a difference at byte 10 of slot A points to page 18 + 10 / 4
            // = 20 (0x14).
            val firstDiff = readBack.indices.firstOrNull { it >= sealed.size || readBack[it] != sealed[it] } ?: -1
            val page = CoinLayout.slotFirstPage(slot) + firstDiff.coerceAtLeast(0) / 4
            throw CoinException.TagRemovedDuringWrite(
                "El slot ${slot.name} releido no coincide con lo escrito (primer byte distinto " +
                    "en +$firstDiff, pagina 0x%02X)".format(page),
            )
        }

        // Equal bytes are not enough. The reread must also open under the same AAD and give back
        // the same counter, balance, coinId and flags.
        val verified = slotCipher.open(keys.aesKey, readBack, aad, writeHeader.formatVersion)
            ?: throw CoinException.CorruptedTag("El slot ${slot.name} recien escrito no supera la verificacion AES-GCM")
        if (verified.counterLong != state.counterLong ||
            verified.balanceCentsLong != state.balanceCentsLong ||
            verified.coinIdLong != state.coinIdLong ||
            verified.flags != state.flags
        ) {
            throw CoinException.CorruptedTag(
                "El estado releido no coincide (counter=${verified.counterLong}, saldo=${verified.balanceCentsLong})",
            )
        }

        // Con el slot escrito y confirmado, se actualiza la version de la cabecera.
        if (rewriteVersionPage) {
            writeHeaderVersionPage(tag, writeHeader)
        }
        return writeHeader
    }

    /**
     * Escribe la pagina de version de la cabecera y la confirma releyendola. Si no se
     * puede confirmar, lanza [CoinException.WriteUnconfirmed].
     */
    private suspend fun writeHeaderVersionPage(tag: CoinTag, writeHeader: CoinHeader) {
        // Header bytes 4-7 sit on page 15, since the header starts at page 14.
        val versionBytes = writeHeader.toBytes().copyOfRange(4, 8)
        try {
            tag.writePage(15, versionBytes)
        } catch (e: Exception) {
            throw CoinException.WriteUnconfirmed(
                "La pulsera se escribio pero no se pudo confirmar. Comprueba el saldo antes " +
                    "de volver a cobrar.",
                e,
            )
        }
        // Las lecturas tambien pueden fallar transitoriamente (o leer el dato viejo):
        // hasta tres intentos antes de informar el fallo.
        var lastError: Exception? = null
        // There are at most three reads with 30 ms between them and no pause after the last, so
        // about 60 ms of waiting in all. A mismatching read is retried here, unlike in
        // readBackConfirming.
        repeat(READ_BACK_ATTEMPTS) { attempt ->
            try {
                if (tag.readPages(15, 1)
                        .copyOfRange(0, 4)
                        .contentEquals(versionBytes)
                ) return
                lastError = IllegalStateException("La pagina de la version releida no coincide")
            } catch (e: Exception) {
                lastError = e // una relectura fallida no es prueba: reintenta
            }
            if (attempt < READ_BACK_ATTEMPTS - 1) delay(READ_BACK_RETRY_MS)
        }
        throw CoinException.WriteUnconfirmed(
            "La pulsera se escribio pero no se pudo confirmar. Comprueba el saldo antes " +
                "de volver a cobrar.",
            lastError,
        )
    }

    /**
     * Relectura de confirmacion tras escribir un slot, con reintentos. Solo cuando fallan
     * todas las relecturas se lanza [CoinException.WriteUnconfirmed].
     */
    private suspend fun readBackConfirming(tag: CoinTag, slot: SlotId): ByteArray {
        var lastError: Exception? = null
        repeat(READ_BACK_ATTEMPTS) { attempt ->
            try {
                // Only read exceptions are retried. A read that succeeds with different bytes is
                // returned, and the caller reports it as TagRemovedDuringWrite.
                return tag.readPages(CoinLayout.slotFirstPage(slot), CoinLayout.SLOT_PAGE_COUNT)
            } catch (e: Exception) {
                lastError = e
                if (attempt < READ_BACK_ATTEMPTS - 1) delay(READ_BACK_RETRY_MS)
            }
        }
        throw CoinException.WriteUnconfirmed(
            "La moneda se escribio pero no se pudo confirmar. Comprueba el saldo antes " +
                "de volver a cobrar.",
            lastError,
        )
    }

    private suspend fun writeRegion(tag: CoinTag, firstPage: Int, data: ByteArray) {
        require(data.size % 4 == 0) { "La region debe ser multiplo de 4 bytes" }
        val pages = data.size / 4
        require(CoinLayout.isApplicationPage(firstPage)) { "Region fuera de la memoria de usuario: 0x%02X".format(firstPage) }
        // For example, 44 bytes at page 29 cover pages 29-39, and both ends must be application
        // pages before anything is written.
        require(CoinLayout.isApplicationPage(firstPage + pages - 1)) { "La region desborda la memoria de usuario" }
        repeat(pages) { i ->
            tag.writePage(firstPage + i, data.copyOfRange(i * 4, (i + 1) * 4))
        }
    }

    /** Autentica con la contraseña derivada si la proteccion (AUTH0) empieza en la pagina 39 o antes. */
    private suspend fun ensureWriteAccess(tag: CoinTag, keys: CoinKeys) {
        val status = Ntag213Protection.readProtectionStatus(tag)
        // 39 is the last page of slot B (29 + 11 - 1). Any AUTH0 at or below it means at least
        // part of the coin's pages need the password before writing.
        if (status.auth0 <= CoinLayout.USER_LAST_PAGE) {
            val authenticated = tag.authenticate(keys.pwd, keys.pack)
            if (!authenticated) {
                throw CoinException.AuthenticationFailed(
                    "El tag exige PWD desde la pagina 0x%02X y la contrasena derivada no es valida".format(status.auth0),
                )
            }
        }
    }

    private fun corruptOrUninitialized(snapshot: CoinSnapshot): CoinException {
        // Two blank slots mean initialisation never reached slot A, so the coin counts as
        // uninitialised, not corrupt.
        if (snapshot.slotA.isBlank && snapshot.slotB.isBlank) return CoinException.NotInitialized()
        // El error lleva el diagnostico de cada slot. Si ambos tienen datos pero ninguno es
        // valido, se añade el aviso de lectura fallida.
        val both = !snapshot.slotA.isValid && !snapshot.slotB.isValid && !(snapshot.slotA.isBlank || snapshot.slotB.isBlank)
        // Each slot's own diagnosis goes into the message, so one unreadable slot and one blank
        // slot can be told apart.
        val detail = "Slot A: ${snapshot.slotA.describe()} / Slot B: ${snapshot.slotB.describe()}"
        return if (both) {
            CoinException.CorruptedTag("No se ha podido leer. Si hay varios dispositivos juntos, separalos y acerca solo una. Si falla con una sola, la moneda no es valida. ($detail)")
        } else {
            CoinException.CorruptedTag(detail)
        }
    }

    companion object {
        const val NTAG213_UID_SIZE = 7

        /** Lecturas de confirmacion (con pausa entre intentos) antes de reportar fallo. */
        const val READ_BACK_ATTEMPTS = 3
        const val READ_BACK_RETRY_MS = 30L
    }
}
