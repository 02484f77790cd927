package com.drabenia.nfccoin.domain

import com.drabenia.nfccoin.core.CoinHeader
import com.drabenia.nfccoin.core.CoinLayout
import com.drabenia.nfccoin.core.CoinState
import com.drabenia.nfccoin.core.Hex
import com.drabenia.nfccoin.core.SlotId
import com.drabenia.nfccoin.core.eventLabel
import com.drabenia.nfccoin.crypto.CoinKeyDerivation
import com.drabenia.nfccoin.crypto.SlotCipher
import com.drabenia.nfccoin.nfc.CoinTag
import com.drabenia.nfccoin.nfc.Ntag213Commands
import com.drabenia.nfccoin.nfc.Ntag213Protection

/**
 * Vuelca todo lo diagnosticable de una moneda en un [DiagnosticsReport]. Las lecturas del tag
 * son best-effort, asi que se puede ejecutar sobre cualquier moneda
 * — bloqueada por otro terminal, virgen, o con formato desconocido.
 *
 * Las claves derivadas siempre se borran, pase lo que pase, al salir del try.
 */
class CoinDiagnostics(
    private val keyDerivation: CoinKeyDerivation,
    private val slotCipher: SlotCipher = SlotCipher(),
    private val isDebugBuild: Boolean = false,
    private val eventName: () -> String = { "" },
) {
    suspend fun inspect(tag: CoinTag): DiagnosticsReport {
        val uid = tag.getUid()

        // Las lecturas son best-effort por separado: diagnosticar precisamente una moneda
        // "bloqueada por otro terminal" implica que las lecturas *autenticadas* van a fallar.
        // Sin esto, un NACK a mitad podria propagarse y devolver una card "Leer fallo" en vez
        // del reporte que esta al final.
        val version = runCatching { tag.getVersion() }.getOrNull()
        val page3 = runCatching { tag.readPage(CoinLayout.PAGE_CAPABILITY_CONTAINER) }.getOrNull() // Capability Container.
        // Lock bytes: granularidad fina sobre que paginas son fijas.
        val lockStatus = Ntag213Protection.readLockStatus(tag)
        // NTAG213 pages are 4 bytes, so from page 4 (CoinLayout) the NDEF record is bytes 0..39,
        // the header 40..55 (pages 14-17), slot A 56..99 (pages 18-28) and slot B 100..143 (29-39).
        val pages = runCatching { tag.readPages(CoinLayout.USER_FIRST_PAGE, CoinLayout.USER_PAGE_COUNT) }.getOrNull() // NDEF, cabecera y los dos slots.

        // Null when the user memory could not be read; parseOrNull then also yields null for an
        // unparsable header.
        val headerBytes = pages?.copyOfRange(40, 56)
        val parsedHeader = headerBytes?.let { CoinHeader.parseOrNull(it) }

        // Keys are derived outside the try, so a failing derive has nothing to wipe. Any later use
        // of them must stay inside the try so the finally always clears them.
        val keys = keyDerivation.derive(uid)
        return try {
            val anomalies = mutableListOf<String>()
            val slotAText: String
            val slotBText: String
            val slotACounter: Long?
            val slotBCounter: Long?
            val winner: String
            val selectedState: CoinState?
            if (pages != null && parsedHeader != null && CoinHeader.isSupportedVersion(parsedHeader.formatVersion)) {
                // Both slots are opened with the same AAD, built from the UID and the parsed
                // header.
                val aad = SlotCipher.buildAad(uid, parsedHeader)
                val slotABytes = pages.copyOfRange(56, 100)
                val slotBBytes = pages.copyOfRange(100, 144)
                val slotA = SlotStatus(
                    slot = SlotId.A,
                    raw = slotABytes,
                    state = slotCipher.open(
                        keys.aesKey,
                        slotABytes,
                        aad,
                        parsedHeader.formatVersion,
                    ),
                )
                val slotB = SlotStatus(
                    slot = SlotId.B,
                    raw = slotBBytes,
                    state = slotCipher.open(
                        keys.aesKey,
                        slotBBytes,
                        aad,
                        parsedHeader.formatVersion,
                    ),
                )
                slotAText = slotA.describe()
                slotBText = slotB.describe()
                slotACounter = slotA.counterOrNull
                slotBCounter = slotB.counterOrNull
                val selectedSlot = SlotSelector.select(slotA, slotB)
                winner = selectedSlot?.name ?: "ninguno"
                // The tie check runs regardless of which slot select returned, so a tie is
                // reported even if a winner was picked.
                if (SlotSelector.isCounterTie(slotA, slotB)) {
                    anomalies += "ANOMALIA: ambos slots validos con el mismo counter (posible clonado)"
                }
                // With no winner, the balance, coin id and event id in the report all stay null.
                selectedState = when (selectedSlot) {
                    SlotId.A -> slotA.state
                    SlotId.B -> slotB.state
                    null -> null
                }
            } else {
                // Sin cabecera o con un formato que este firmware no sabe leer, no tiene sentido
                // descifrar a ciegas: el report lo muestra y sale igual.
                slotAText = if (parsedHeader == null) {
                    "cabecera ausente"
                } else {
                    "formato ${parsedHeader.formatVersion} no soportado"
                }
                // Neither slot was decrypted, so both show the same reason and have no counter.
                slotBText = slotAText
                winner = "ninguno"
                selectedState = null
                slotBCounter = null
                slotACounter = null
            }

            // The identity checks only need the header, so they also run when the format version
            // is unsupported.
            if (parsedHeader != null) {
                if (parsedHeader.companyId != keyDerivation.companyId) {
                    anomalies += "La moneda pertenece a la empresa ${parsedHeader.companyId}, " +
                        "este terminal es de la ${keyDerivation.companyId}"
                }
                if (parsedHeader.eventId != keyDerivation.eventId) {
                    anomalies += "La moneda es del evento ${parsedHeader.eventId}, " +
                        "este terminal esta registrado en ${eventLabel(eventName().takeIf(String::isNotBlank), keyDerivation.eventId)}"
                }
                if (parsedHeader.keyVersion != keyDerivation.keyVersion) {
                    anomalies += "La moneda usa la clave v${parsedHeader.keyVersion}, " +
                        "este terminal tiene la v${keyDerivation.keyVersion}"
                }
            }

            val protection = runCatching { Ntag213Protection.readProtectionStatus(tag) }.getOrNull() // null si no se pudo leer

            // Un fallo al autenticar cuenta como PWD no valida.
            val pwdValid = runCatching { tag.authenticate(keys.pwd, keys.pack) }.getOrDefault(false)

            if (isDebugBuild) {
                // Only the first two PWD bytes are shown, e.g. "1A2B..", and only in debug builds.
                anomalies += "DEBUG huella PWD: ${Hex.encode(keys.pwd.copyOfRange(0, 2))}.."
                if (protection != null) {
                    anomalies += "DEBUG ${Ntag213Protection.describe(protection)}"
                }
            }

            // null si la prueba de escritura no pudo ejecutarse.
            val uidWritable = runCatching { tag.probeUidWritable() }.getOrNull()

            // The return is inside the try, so the finally wipes the keys only after the report
            // has been built.
            return DiagnosticsReport(
                uidHex = Hex.encode(uid, " "),
                coinCompanyId = parsedHeader?.companyId,
                terminalCompanyId = keyDerivation.companyId,
                coinEventId = parsedHeader?.eventId,
                terminalEventId = keyDerivation.eventId,
                terminalEventName = eventName().takeIf(String::isNotBlank),
                coinKeyVersion = parsedHeader?.keyVersion,
                terminalKeyVersion = keyDerivation.keyVersion,
                companyMatches = parsedHeader != null &&
                    parsedHeader.companyId == keyDerivation.companyId &&
                    parsedHeader.eventId == keyDerivation.eventId &&
                    parsedHeader.keyVersion == keyDerivation.keyVersion,
                technology = tag.technologyName,
                maxTransceiveLength = tag.maxTransceiveLength,
                versionHex = version?.let { Hex.encode(it, " ") },
                model = Ntag213Commands.describeModel(version),
                vendorHex = Ntag213Commands.vendorHex(version),
                qualifiedModel = Ntag213Commands.isQualifiedModel(version),
                uidWritable = uidWritable,
                capabilityContainerHex = page3?.let { Hex.encode(it, " ") } ?: "no leido",
                lockDescription = lockStatus?.describe(),
                lockHex = lockStatus?.let { Hex.encode(it.staticBytes) + " / " + Hex.encode(it.dynamicBytes) },
                headerHex = headerBytes?.let { Hex.encode(it, " ") } ?: "no leido",
                header = parsedHeader,
                slotAStatus = slotAText,
                slotACounter = slotACounter,
                slotBStatus = slotBText,
                slotBCounter = slotBCounter,
                selectedSlot = winner,
                balanceCents = selectedState?.balanceCentsLong,
                coinId = selectedState?.coinIdLong,
                eventId = selectedState?.eventIdInt,
                pwdAuthStatus = when {
                    // Order matters here. An unknown protection status wins, and when AUTH0 leaves
                    // application pages unprotected the PWD result is not reported.
                    protection == null -> "desconocido"
                    !protection.protectsApplicationPages -> "sin proteccion (AUTH0=0x%02X)".format(protection.auth0)
                    pwdValid -> "PWD valida, PACK correcto"
                    else -> "PWD NO valida"
                },
                protectionDescription = protection?.describe() ?: "no leido",
                userMemoryDump = pages?.let { Hex.dumpPages(CoinLayout.USER_FIRST_PAGE, it) } ?: "memoria de usuario no legible",
                debugNotes = anomalies,
            )
        } finally {
            keys.wipe()
        }
    }
}
