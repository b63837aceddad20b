/*
 * Date and time helpers. Stored timestamps are ISO-8601 strings with the device's UTC offset and
 * whole seconds ("2025-01-02T09:30:00+09:00"); format writes them and parse reads them back.
 * Stamps used in file names sort in time order as plain strings.
 */
package jp.pelveno.lifearchive.util

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** 日時の生成・書式化・解析。 */
object Timestamps {

    private val ISO: DateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME
    private val COMPACT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
    private val HISTORY: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
    private val DISPLAY: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")

    private val zone: ZoneId get() = ZoneId.systemDefault()

    /** 端末のタイムゾーンでの現在時刻（秒単位）。 */
    fun now(): OffsetDateTime = OffsetDateTime.now(zone).truncatedTo(ChronoUnit.SECONDS)

    /** 保存用の ISO-8601 文字列にする（秒単位・オフセット付き）。 */
    fun format(t: OffsetDateTime): String = t.truncatedTo(ChronoUnit.SECONDS).format(ISO)

    /**
     * 保存された日時文字列を読む。オフセットのない日時は端末のタイムゾーンとみなす。
     * 読めなければ null。
     */
    fun parse(s: String?): OffsetDateTime? {
        if (s.isNullOrBlank()) return null
        val text = s.trim()
        return runCatching { OffsetDateTime.parse(text, ISO) }.getOrNull()
            ?: runCatching { LocalDateTime.parse(text).atZone(zone).toOffsetDateTime() }.getOrNull()
    }

    /** 現在時刻を保存用文字列で返す。 */
    fun nowIso(): String = format(now())

    /** 日時文字列のエポックミリ秒。読めなければ 0。 */
    fun epochMillis(s: String?): Long = parse(s)?.toInstant()?.toEpochMilli() ?: 0L

    fun fromEpochMillis(millis: Long): OffsetDateTime =
        Instant.ofEpochMilli(millis).atZone(zone).toOffsetDateTime()

    /** エポック秒（小数部はミリ秒まで）から。ChatGPT エクスポートの create_time 用。 */
    fun fromEpochSeconds(seconds: Double): OffsetDateTime = fromEpochMillis((seconds * 1000).toLong())

    /** ファイル名用の "yyyyMMdd_HHmmss"。 */
    fun compactStamp(t: OffsetDateTime): String = t.atZoneSameInstant(zone).format(COMPACT)

    /** 履歴・ゴミ箱のファイル名用 "yyyyMMdd-HHmmss"（名前順＝時刻順）。 */
    fun historyStamp(t: OffsetDateTime): String = t.atZoneSameInstant(zone).format(HISTORY)

    /** 表示用 "yyyy/MM/dd HH:mm"（端末のタイムゾーン）。読めない文字列はそのまま返す。 */
    fun display(s: String): String = parse(s)?.atZoneSameInstant(zone)?.format(DISPLAY) ?: s

    /** 今日 0:00 から翌日 0:00 まで（終端は含まない）のエポックミリ秒。 */
    fun todayRangeMillis(): Pair<Long, Long> {
        val today = LocalDate.now(zone)
        val from = today.atStartOfDay(zone).toInstant().toEpochMilli()
        val to = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        return from to to
    }
}
