/*
 * Each call adds one log row through the aux DAO and then trims the log; any Exception from either
 * step is caught and dropped.
 */
package jp.pelveno.lifearchive.data.repository

import jp.pelveno.lifearchive.data.local.AppDatabase
import jp.pelveno.lifearchive.data.local.SyncLogEntity
import jp.pelveno.lifearchive.util.Timestamps

/** Writes operational log entries and trims old ones. */
class SyncLogger(private val db: AppDatabase) {
    suspend fun log(event: String, status: String, message: String) {
        try {
            val dao = db.auxDao()
            // Messages over 300 characters are cut to their first 300 before they are stored.
            dao.addLog(
                SyncLogEntity(
                    at = Timestamps.nowIso(),
                    event = event,
                    status = status,
                    message = message.take(300),
                ),
            )
            dao.trimLogs()
        } catch (_: Exception) {
            // Failures are ignored.
        }
    }
}
