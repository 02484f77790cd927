/*
 * Stores terminal configuration and runtime state in one private SharedPreferences file, with one
 * key per property. Every getter reads the current value, and every setter writes through apply().
 * Missing values are marked in two ways: a negative or non-positive long means unset, and an empty
 * string means an unset name or URL. Some values are derived on read: the terminal id is created
 * on first access, the label falls back to an id prefix, the event server URL falls back to
 * serverUrl, and the online counts expire after a ten-minute TTL. clearEnrollment drops only the
 * enrollment keys and keeps the terminal id, role, operator, shift and counters.
 */
package com.drabenia.nfccoin.data

import android.content.Context
import android.content.SharedPreferences
import com.drabenia.nfccoin.core.TerminalRole
import com.drabenia.nfccoin.crypto.PinHasher
import com.drabenia.nfccoin.print.PrinterTransport
import java.util.UUID

class AppSettings(context: Context) {
    /**
     * All properties share this single file, so the KEY_ constants must stay distinct or two
     * properties would overwrite each other.
     */
    private val prefs = context.getSharedPreferences("coin_settings", Context.MODE_PRIVATE)

    val terminalId: String
        get() {
            // The id is created the first time it is read, and later reads return the stored
            // value; it is not removed by clearEnrollment.
            val existing = prefs.getString(KEY_TERMINAL_ID, null)
            if (existing != null) return existing
            val created = UUID.randomUUID().toString()
            // apply() updates the in-memory preferences at once, so a read right after this sees
            // the new id even before the disk write finishes.
            prefs.edit().putString(KEY_TERMINAL_ID, created).apply()
            return created
        }

    // Человеческое имя терминала; пустое = терминал ещё не назван.
    var terminalName: String
        get() = prefs.getString(KEY_TERMINAL_NAME, "") ?: ""
        set(value) = prefs.edit().putString(KEY_TERMINAL_NAME, value.trim().take(MAX_TERMINAL_NAME)).apply()

    /**
     * Gives a display name that is never blank.
     */
    val terminalLabel: String
        get() {
            val name = terminalName
            // With no name set, only the first eight characters of the UUID are shown, for example
            // an id starting with 3f2a9c1e gives "Terminal 3f2a9c1e".
            return if (name.isBlank()) "Terminal ${terminalId.take(8)}" else name
        }

    /**
     * The stored value is the enum name; a missing or unrecognised name is resolved by
     * TerminalRole.fromNameOrDefault.
     */
    var role: TerminalRole
        get() = TerminalRole.fromNameOrDefault(prefs.getString(KEY_ROLE, null))
        set(value) = prefs.edit().putString(KEY_ROLE, value.name).apply()

    // Сырое значение из prefs, без подстановки роли по умолчанию.
    val storedRoleName: String?
        get() = prefs.getString(KEY_ROLE, null)

    /**
     * Reads as 0 until a version has been stored.
     */
    var productCatalogVersion: Long
        get() = prefs.getLong(KEY_CATALOG_VERSION, 0L)
        set(value) = prefs.edit().putLong(KEY_CATALOG_VERSION, value).apply()

    // Пустое значение = URL ещё не задан.
    var serverUrl: String
        get() = prefs.getString(KEY_SERVER_URL, "") ?: ""
        set(value) = prefs.edit().putString(KEY_SERVER_URL, value.trim()).apply()

    // Отдельный адрес сервера событий. Если не задан — используется serverUrl.
    var eventServerUrl: String
        get() = prefs.getString(KEY_EVENT_SERVER_URL, null)?.takeIf { it.isNotEmpty() } ?: serverUrl
        set(value) = prefs.edit().putString(KEY_EVENT_SERVER_URL, value.trim()).apply()

    /**
     * Like serverUrl, it is trimmed on write and reads as an empty string when unset.
     */
    var cloudUrl: String
        get() = prefs.getString(KEY_CLOUD_URL, "") ?: ""
        set(value) = prefs.edit().putString(KEY_CLOUD_URL, value.trim()).apply()

    // Отметки о засеянном каталоге товаров — отдельно для каждого вида (kind).
    fun hasSeededProducts(kind: String): Boolean =
        (prefs.getStringSet(KEY_SEEDED_PRODUCT_KINDS, emptySet()) ?: emptySet()).contains(kind)

    /**
     * The set returned by getStringSet is not modified in place; kinds + kind builds a new set to
     * store. Marking a kind that is already present stores an identical set.
     */
    fun markProductsSeeded(kind: String) {
        val kinds = prefs.getStringSet(KEY_SEEDED_PRODUCT_KINDS, emptySet()) ?: emptySet()
        prefs.edit().putStringSet(KEY_SEEDED_PRODUCT_KINDS, kinds + kind).apply()
    }

    /**
     * Forgetting a kind that was never marked writes back the same set and has no effect.
     */
    fun forgetProductsSeeded(kind: String) {
        val kinds = prefs.getStringSet(KEY_SEEDED_PRODUCT_KINDS, emptySet()) ?: emptySet()
        prefs.edit().putStringSet(KEY_SEEDED_PRODUCT_KINDS, kinds - kind).apply()
    }

    // Разрешает платежи в деградированном режиме; по умолчанию выключено.
    var allowDegradedPayments: Boolean
        get() = prefs.getBoolean(KEY_ALLOW_DEGRADED, false)
        set(value) = prefs.edit().putBoolean(KEY_ALLOW_DEGRADED, value).apply()

    // Флаг «продажа билетов опубликована».
    var ticketingPublished: Boolean
        get() = prefs.getBoolean(KEY_TICKETING_PUBLISHED, false)
        set(value) = prefs.edit().putBoolean(KEY_TICKETING_PUBLISHED, value).apply()

    // Разрешает пополнения в деградированном режиме; по умолчанию выключено.
    var allowDegradedTopups: Boolean
        get() = prefs.getBoolean(KEY_ALLOW_DEGRADED_TOPUPS, false)
        set(value) = prefs.edit().putBoolean(KEY_ALLOW_DEGRADED_TOPUPS, value).apply()

    // Цена коина, копейки; 0 — не задана.
    var coinPriceCents: Long
        get() = prefs.getLong(KEY_COIN_PRICE, 0L)
        set(value) = prefs.edit().putLong(KEY_COIN_PRICE, value).apply()

    // API-токен терминала; сбрасывается в clearEnrollment().
    var apiToken: String?
        get() = prefs.getString(KEY_API_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_API_TOKEN, value).apply()

    // Текущий оператор; отрицательное значение в prefs = не задан.
    var operatorId: Long?
        get() = prefs.getLong(KEY_OPERATOR_ID, -1L).takeIf { it >= 0 }
        set(value) {
            // Storing null removes the key so the -1 default applies and the getter returns null.
            // Any value of zero or more, including 0, reads back as set.
            val editor = prefs.edit()
            if (value == null) editor.remove(KEY_OPERATOR_ID) else editor.putLong(KEY_OPERATOR_ID, value)
            editor.apply()
        }

    // Отображаемое имя оператора.
    var operatorName: String?
        get() = prefs.getString(KEY_OPERATOR_NAME, null)
        set(value) = prefs.edit().putString(KEY_OPERATOR_NAME, value).apply()

    // Владелец привязки терминала; сбрасывается в clearEnrollment().
    var ownerOperatorId: Long?
        get() = prefs.getLong(KEY_OWNER_ID, -1L).takeIf { it >= 0 }
        set(value) {
            // Uses the same sentinel rule as operatorId: null removes the key, and a value of zero
            // or more reads back as set.
            val editor = prefs.edit()
            if (value == null) editor.remove(KEY_OWNER_ID) else editor.putLong(KEY_OWNER_ID, value)
            editor.apply()
        }

    var ownerOperatorName: String?
        get() = prefs.getString(KEY_OWNER_NAME, null)
        set(value) = prefs.edit().putString(KEY_OWNER_NAME, value).apply()

    // Смена: момент открытия и начальная касса (копейки).
    var shiftOpenedAtMs: Long
        get() = prefs.getLong(KEY_SHIFT_OPENED_AT, 0L)
        set(value) = prefs.edit().putLong(KEY_SHIFT_OPENED_AT, value).apply()

    /**
     * Reads as 0 when no shift has stored an opening amount.
     */
    var shiftOpeningCashCents: Long
        get() = prefs.getLong(KEY_SHIFT_OPENING_CASH, 0L)
        set(value) = prefs.edit().putLong(KEY_SHIFT_OPENING_CASH, value).apply()

    // Id активной кассы; значения ≤ 0 считаются незаданными.
    var activeCashDeskId: Long?
        get() = prefs.getLong(KEY_ACTIVE_CASH_DESK_ID, -1L).takeIf { it > 0 }
        set(value) {
            // Unlike operatorId, here 0 also reads back as null, because the getter keeps only
            // values above zero.
            val editor = prefs.edit()
            if (value == null) editor.remove(KEY_ACTIVE_CASH_DESK_ID)
            else editor.putLong(KEY_ACTIVE_CASH_DESK_ID, value)
            editor.apply()
        }

    /**
     * Stored separately from the desk id, so setting one does not change the other.
     */
    var activeCashDeskName: String?
        get() = prefs.getString(KEY_ACTIVE_CASH_DESK_NAME, null)
        set(value) = prefs.edit().putString(KEY_ACTIVE_CASH_DESK_NAME, value).apply()

    // Последнее известное число терминалов онлайн с timestamp.
    // Старше TTL считается неизвестным.
    var terminalsOnline: Int?
        get() {
            // A timestamp of 0 means the count was never written or was cleared. Example: a count
            // stored at time T and read at T plus 11 minutes gives 660000 ms, which is more than
            // 600000, so the getter returns null. A negative stored count also reads as null.
            val at = prefs.getLong(KEY_ONLINE_AT, 0L)
            if (at == 0L || System.currentTimeMillis() - at > ONLINE_TTL_MS) return null
            return prefs.getInt(KEY_ONLINE, 0).takeIf { it >= 0 }
        }
        set(value) {
            // Null clears the count and its timestamp together. Any other value is stamped with
            // the current time, so each write restarts the TTL.
            val editor = prefs.edit()
            if (value == null) {
                editor.remove(KEY_ONLINE)
                editor.remove(KEY_ONLINE_AT)
            } else {
                editor.putInt(KEY_ONLINE, value)
                editor.putLong(KEY_ONLINE_AT, System.currentTimeMillis())
            }
            editor.apply()
        }

    // Разбивка онлайна по ролям ("role:count,…") с тем же TTL, что terminalsOnline.
    var terminalsOnlineByRole: Map<String, Int>
        get() {
            // The role map has no timestamp of its own; it is visible only while terminalsOnline
            // is fresh. A map written without also setting terminalsOnline therefore reads as
            // empty.
            if (terminalsOnline == null) return emptyMap()
            // Parsing example: "cashier:3,bar:x,gate" gives {cashier=3}. The entry "bar:x" has a
            // count that is not a number, and "gate" has no colon, so both are dropped. An empty
            // string splits into one empty part, which is also dropped.
            val raw = prefs.getString(KEY_ONLINE_ROLES, "").orEmpty()
            return raw.split(",").mapNotNull { part ->
                val pieces = part.split(":")
                val count = pieces.getOrNull(1)?.toIntOrNull()
                // An entry must contain exactly one colon. A role name that contains ":" or ","
                // does not survive a write and read. If a role appears twice, toMap keeps the last
                // count.
                if (pieces.size == 2 && count != null) pieces[0] to count else null
            }.toMap()
        }
        set(value) = prefs.edit()
            .putString(KEY_ONLINE_ROLES, value.entries.joinToString(",") { "${it.key}:${it.value}" })
            .apply()

    // Публичный ключ сервера.
    var serverPublicKey: String?
        get() = prefs.getString(KEY_SERVER_PUBKEY, null)
        set(value) = prefs.edit().putString(KEY_SERVER_PUBKEY, value).apply()

    // Публичный ключ для проверки ваучеров.
    var voucherPublicKey: String
        get() = prefs.getString(KEY_VOUCHER_PUBKEY, "") ?: ""
        set(value) = prefs.edit().putString(KEY_VOUCHER_PUBKEY, value).apply()

    /**
     * Removed by clearEnrollment along with the other enrollment data.
     */
    var companyName: String
        get() = prefs.getString(KEY_COMPANY_NAME, "") ?: ""
        set(value) = prefs.edit().putString(KEY_COMPANY_NAME, value).apply()

    /**
     * Also removed by clearEnrollment.
     */
    var eventName: String
        get() = prefs.getString(KEY_EVENT_NAME, "") ?: ""
        set(value) = prefs.edit().putString(KEY_EVENT_NAME, value).apply()

    // Сырой provisioning-blob.
    var provisioningBlob: String?
        get() = prefs.getString(KEY_PROVISIONING, null)
        set(value) = prefs.edit().putString(KEY_PROVISIONING, value).apply()

    /**
     * All removals go into one editor, so they are applied together. The operator, role, shift,
     * cash desk, URLs other than eventServerUrl, and coin counter keys are left in place. After
     * this call, eventServerUrl falls back to serverUrl.
     */
    fun clearEnrollment() {
        prefs.edit()
            .remove(KEY_OWNER_ID)
            .remove(KEY_OWNER_NAME)
            .remove(KEY_API_TOKEN)
            .remove(KEY_SERVER_PUBKEY)
            .remove(KEY_VOUCHER_PUBKEY)
            .remove(KEY_PROVISIONING)
            .remove(KEY_COMPANY_NAME)
            .remove(KEY_EVENT_NAME)
            .remove(KEY_EVENT_SERVER_URL)
            .apply()
    }

    /**
     * True only when a non-blank stored hash exists; the PIN itself is never stored.
     */
    val hasAdminPin: Boolean
        get() = prefs.getString(KEY_ADMIN_PIN, null)?.isNotBlank() == true

    /**
     * Stores the output of PinHasher.hash, so the PIN can only be checked through verifyAdminPin.
     */
    fun setAdminPin(pin: String) {
        prefs.edit().putString(KEY_ADMIN_PIN, PinHasher.hash(pin)).apply()
    }

    /**
     * When no PIN has been set, null is passed as the stored hash, and the result is whatever
     * PinHasher.verify returns for null.
     */
    fun verifyAdminPin(pin: String): Boolean =
        PinHasher.verify(pin, prefs.getString(KEY_ADMIN_PIN, null))

    /** Выдаёт следующий локальный номер коина и сдвигает счётчик. */
    fun nextCoinId(): Long {
        // The counter starts at 1. On a fresh install, the first call returns 1 and stores 2, and
        // the next call returns 2. peekNextCoinId reads the same key without storing anything.
        val next = prefs.getLong(KEY_NEXT_COIN_ID, 1L)
        prefs.edit().putLong(KEY_NEXT_COIN_ID, next + 1).apply()
        return next
    }

    /** Следующий id, который выдаст nextCoinId(), без сдвига счётчика. */
    fun peekNextCoinId(): Long = prefs.getLong(KEY_NEXT_COIN_ID, 1L)

    /** Транспорт принтера; null — не задан или неизвестное значение. */
    var printerTransport: PrinterTransport?
        get() = prefs.getString(KEY_PRINTER_TRANSPORT, null)
            ?.let { runCatching { PrinterTransport.valueOf(it) }.getOrNull() }
        set(value) = prefs.edit().putString(KEY_PRINTER_TRANSPORT, value?.name).apply()

    /** Адрес принтера; null — ещё не выбран. */
    var printerIdentifier: String?
        get() = prefs.getString(KEY_PRINTER_IDENTIFIER, null)
        set(value) = prefs.edit().putString(KEY_PRINTER_IDENTIFIER, value).apply()

    /**
     * Key strings are part of the stored data. Renaming one makes existing installs read the
     * default value for that property.
     */
    companion object {
        const val DEFAULT_EVENT_ID: Int = 1
        private const val KEY_TERMINAL_ID = "terminal_id"
        private const val KEY_TERMINAL_NAME = "terminal_name"
        private const val KEY_ROLE = "terminal_role"
        private const val KEY_CATALOG_VERSION = "product_catalog_version"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_EVENT_SERVER_URL = "event_server_url"
        private const val KEY_CLOUD_URL = "cloud_url"
        private const val KEY_SEEDED_PRODUCT_KINDS = "seeded_product_kinds"
        private const val KEY_ALLOW_DEGRADED = "allow_degraded_payments"
        private const val KEY_TICKETING_PUBLISHED = "ticketing_published"
        private const val KEY_ALLOW_DEGRADED_TOPUPS = "allow_degraded_topups"
        private const val KEY_API_TOKEN = "api_token"
        private const val KEY_OPERATOR_ID = "operator_id"
        private const val KEY_OPERATOR_NAME = "operator_name"
        private const val KEY_OWNER_ID = "owner_operator_id"
        private const val KEY_OWNER_NAME = "owner_operator_name"
        private const val KEY_SHIFT_OPENED_AT = "shift_opened_at"
        private const val KEY_SHIFT_OPENING_CASH = "shift_opening_cash_cents"
        private const val KEY_ACTIVE_CASH_DESK_ID = "active_cash_desk_id"
        private const val KEY_ACTIVE_CASH_DESK_NAME = "active_cash_desk_name"
        private const val KEY_SERVER_PUBKEY = "server_public_key"
        private const val KEY_VOUCHER_PUBKEY = "voucher_public_key"
        private const val KEY_COMPANY_NAME = "company_name"
        private const val KEY_EVENT_NAME = "event_name"
        private const val KEY_PROVISIONING = "provisioning_blob"
        private const val KEY_ADMIN_PIN = "admin_pin"
        private const val KEY_NEXT_COIN_ID = "next_coin_id"
        private const val KEY_ONLINE = "terminals_online"
        private const val KEY_ONLINE_AT = "terminals_online_at"
        private const val KEY_ONLINE_ROLES = "terminals_online_roles"
        private const val KEY_PRINTER_TRANSPORT = "printer_transport"
        private const val KEY_PRINTER_IDENTIFIER = "printer_identifier"
        // 10 × 60 × 1000 = 600000 ms, which is ten minutes, the age at which an online count is
        // treated as unknown.
        private const val ONLINE_TTL_MS = 10 * 60 * 1000L

        /** Лимит длины имени терминала. */
        const val MAX_TERMINAL_NAME = 32

        // Reads as 0, meaning no price is set, until a price is stored.
        private const val KEY_COIN_PRICE = "coin_price_cents"
    }
}
