/*
 * Converts each labelled preset into the start of its window in epoch milliseconds. The start is
 * local midnight, in the device's time zone, of the first day the window covers.
 */
package jp.pelveno.lifearchive.ui.records

import java.time.LocalDate
import java.time.ZoneId

enum class DateRange(val label: String) {
    TODAY("今日"),
    WEEK("直近7日"),
    MONTH("直近30日"),
    YEAR("直近1年"),
    ;

    fun fromEpochMillis(): Long {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        val start = when (this) {
            TODAY -> today
            // Six days back plus today gives seven calendar days.
            WEEK -> today.minusDays(6)
            MONTH -> today.minusDays(29)
            YEAR -> today.minusYears(1)
        }
        return start.atStartOfDay(zone).toInstant().toEpochMilli()
    }
}
