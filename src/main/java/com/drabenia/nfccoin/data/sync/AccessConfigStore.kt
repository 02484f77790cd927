package com.drabenia.nfccoin.data.sync

import com.drabenia.nfccoin.core.CoinEntitlements
import com.drabenia.nfccoin.core.EntitlementGrant
import com.drabenia.nfccoin.crypto.Base64Compat
import com.drabenia.nfccoin.sync.Canonical
import java.io.File
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Caché LOCAL FIRMADA de la configuración de acceso: los tipos de entrada se
 * leen del último OK persistido, sin tocar la red.
 *
 * Fail-CLOSED en integridad (ECDSA SHA256withECDSA sobre el canónico): una
 * respuesta con campos faltantes o firma inválida NO se aplica y el caché
 * anterior sigue intacto.
 */
class AccessConfigStore(
    private val file: File,
    /** Clave pública del servidor en Base64. */
    private val serverPublicKeyBase64: () -> String?,
) {
    data class TicketType(
        val ref: String,
        val name: String,
        val grant: EntitlementGrant,
    )

    data class Config(
        val eventId: Int,
        val generatedAtMs: Long,
        val cutoffHour: Int,
        val days: List<String>,
        val classes: List<String>,
        val consumptionTypes: List<String>, // índice -> nombre
        val ticketTypes: List<TicketType>,
        val format: Int = 1,
        /** Vencimiento del modo test (0 = desactivado). */
        val testCoinsUntilMs: Long = 0,
    ) {
        /** ¿Se permiten cargas de prueba en este instante? */
        fun testCoinsAllowedAt(nowMs: Long): Boolean =
            nowMs < testCoinsUntilMs

        /**
         * Ticket types are ignored here, so a config holding only ticket types still counts as
         * empty.
         */
        val isEmpty get() = days.isEmpty() && classes.isEmpty() && consumptionTypes.isEmpty()

        companion object {
            val EMPTY = Config(0, 0L, 6, emptyList(), emptyList(), emptyList(), emptyList())
        }
    }

    @Volatile
    private var cached: Config? = null

    /**
     * A failed load caches EMPTY, so the file is not read again until store succeeds.
     */
    fun current(): Config = cached ?: load().also { cached = it }

    /** Tipo de entrada por su ref; null si no está cacheado. */
    fun grantFor(ref: String?): TicketType? =
        ref?.let { r -> current().ticketTypes.firstOrNull { it.ref == r } }

    /** Nombre del tipo de consumición por índice (fallback "#n"). */
    fun consumptionName(type: Int): String =
        current().consumptionTypes.getOrNull(type) ?: "#${type + 1}"

    fun consumptionsLabel(counts: IntArray): String {
        val total = counts.sum()
        return when {
            // The empty label for a zero or negative total is dropped by the isNotBlank filters in
            // the callers.
            total <= 0 -> ""
            total == 1 -> "1 consumición"
            else -> "$total consumiciones"
        }
    }

    fun grantLabel(grant: EntitlementGrant): String =
        listOfNotNull(
            "MENOR · sin alcohol · entrada en la pulsera".takeIf { grant.minor },
            consumptionsLabel(grant.consumptions).takeIf { it.isNotBlank() },
        ).joinToString("\n")

    /**
     * Etiqueta de los entitlements de una moneda, p. ej.
     * "MENOR · sin alcohol · 1 consumición".
     */
    fun entitlementsLabel(e: CoinEntitlements): String =
        listOfNotNull(
            "PRUEBA".takeIf { e.isTest },
            "MENOR · sin alcohol".takeIf { e.isMinor },
            consumptionsLabel(e.consumptions).takeIf { it.isNotBlank() },
        ).joinToString(" · ")

    /**
     * Aplica un OK del servidor: verifica forma + firma y persiste.
     * @return true si se aplicó; false deja el caché anterior intacto.
     */
    fun store(json: JSONObject): Boolean {
        // Parse and verify both run before anything is written, so a rejected response leaves both
        // the file and the cache untouched.
        val config = parse(json) ?: return false
        val signature = json.optString("signature")
        if (!verify(config, signature)) return false
        file.parentFile?.mkdirs()
        // The whole response, signature included, is persisted so that load can verify it again.
        file.writeText(json.toString())
        // The cache is replaced only after the write; if writing throws, the old config stays in
        // memory.
        cached = config
        return true
    }

    private fun load(): Config {
        if (!file.exists()) return Config.EMPTY
        return try {
            val json = JSONObject(file.readText())
            // A file that no longer parses or verifies yields EMPTY instead of throwing.
            val config = parse(json) ?: return Config.EMPTY
            // El caché también se re-verifica: un fichero tocado a mano no entra.
            if (verify(config, json.optString("signature"))) config else Config.EMPTY
        } catch (_: Exception) {
            Config.EMPTY
        }
    }

    /**
     * A missing required field, including one inside any ticket entry, makes the whole config
     * null; missing lists become empty.
     */
    private fun parse(j: JSONObject): Config? = try {
        val types = j.optJSONArray("ticket_types") ?: JSONArray()
        Config(
            eventId = j.getInt("event_id"),
            generatedAtMs = j.getLong("generated_at_ms"),
            cutoffHour = j.getInt("cutoff_hour"),
            days = j.optJSONArray("days").strings(),
            classes = j.optJSONArray("classes").strings(),
            consumptionTypes = j.optJSONArray("consumption_types").strings(),
            ticketTypes = (0 until types.length()).map { i ->
                val t = types.getJSONObject(i)
                // Only the first count is kept, or 0 for an empty array, and the signature is
                // checked over this one-element array.
                val consumptions = t.getJSONArray("consumptions")
                TicketType(
                    ref = t.getString("ref"),
                    name = t.getString("name"),
                    grant = EntitlementGrant(
                        daysMask = t.getInt("days_mask"),
                        accessClass = t.getInt("access_class"),
                        consumptions = intArrayOf(if (consumptions.length() > 0) consumptions.getInt(0) else 0),
                        minor = t.optBoolean("minor", false),
                    ),
                )
            },
            // Si faltan estos campos: formato 1 y modo test desactivado.
            format = j.optInt("format", 1),
            testCoinsUntilMs = j.optLong("test_coins_until_ms", 0L),
        )
    } catch (_: Exception) {
        null
    }

    private fun verify(c: Config, signature: String): Boolean {
        // Without a server key every config is rejected, the cached file included.
        val keyB64 = serverPublicKeyBase64() ?: return false
        return try {
            val key: PublicKey = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64Compat.decode(keyB64)))
            Signature.getInstance("SHA256withECDSA").apply {
                initVerify(key)
                update(canonical(c))
            }.verify(Base64Compat.decode(signature))
        } catch (_: Exception) {
            false
        }
    }

    private fun JSONArray?.strings(): List<String> =
        this?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()

    companion object {
        /** Bytes canónicos sobre los que se verifica la firma. */
        fun canonical(c: Config): ByteArray = Canonical.accessConfig(
            eventId = c.eventId,
            generatedAtMs = c.generatedAtMs,
            cutoffHour = c.cutoffHour,
            days = c.days,
            classes = c.classes,
            consumptionTypes = c.consumptionTypes,
            ticketTypes = c.ticketTypes.map { t ->
                Canonical.AccessTicketTypeLine(
                    ref = t.ref,
                    name = t.name,
                    daysMask = t.grant.daysMask,
                    accessClass = t.grant.accessClass,
                    consumptions = t.grant.consumptions.toList(),
                    minor = t.grant.minor,
                )
            },
            format = c.format,
            testCoinsUntilMs = c.testCoinsUntilMs,
        )
    }
}
