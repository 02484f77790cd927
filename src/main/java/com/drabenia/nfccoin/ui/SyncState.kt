package com.drabenia.nfccoin.ui

/**
 * Anlık eşitleme sağlığı.
 * - NONE: cihaz eşleşmemiş — kullanılacak eşitleme yok
 * - OK: bekleyen işlem yok / çok az ve eski değil
 * - WARN: işlemler gönderilememiş veya çok bekleyen veri
 * - BAD: hata var veya uzun süreli tutmada
 *
 * Saf veri + kural; Android yok.
 */
data class SyncState(
    val enrolled: Boolean = false,
    val pending: Int = 0,
    val errors: Int = 0,
    val oldestPendingAtMs: Long? = null,
    /** Engellenmiş coin sayısı. */
    val blockedCoins: Int = 0,
    /** İptal listesinin eski olduğuna dair belirti. */
    val watchlistStale: Boolean = false,
    /** Bilet anlık görüntüsünün yaşı (ms). */
    val ticketSnapshotAgeMs: Long? = null,
) {
    enum class Level { NONE, OK, WARN, BAD }

    /** 1 saat veya 200 bekleyen işlemden daha eski/çok olduğunda bozulma sayılır. */
    fun level(nowMs: Long): Level = when {
        // Checked before enrollment, so any error yields BAD even when not enrolled.
        errors > 0 -> Level.BAD
        !enrolled -> Level.NONE
        // Either limit alone gives BAD; OK below needs all three conditions, so anything between
        // is WARN.
        backlogMinutes(nowMs) >= 60 || pending >= 200 -> Level.BAD
        // Eski iptal listesi, kalanlar çok olmasa bile eşlemeyi güvenilmez kılar.
        backlogMinutes(nowMs) < 15 && pending < 50 && !watchlistStale -> Level.OK
        else -> Level.WARN
    }

    /**
     * Whole minutes, truncated: 119,999 ms gives 1. A null timestamp gives 0.
     */
    fun backlogMinutes(nowMs: Long): Long =
        oldestPendingAtMs?.let { (nowMs - it) / 60_000L } ?: 0L
}
