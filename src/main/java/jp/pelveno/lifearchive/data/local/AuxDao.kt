/*
 * Room access for three side tables: import marks that keep imports idempotent, AI job rows whose
 * status is changed in place, and a sync log capped at 200 rows. Writes are suspend calls, and
 * list reads return Flows that Room re-emits whenever the table changes.
 */
package jp.pelveno.lifearchive.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AuxDao {

    // ---- imports ----
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putImport(entity: ImportEntity)

    /**
     * Each element follows the same REPLACE rule, so when a sourceId repeats, only the last row
     * written for it is kept.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putImports(list: List<ImportEntity>)

    /**
     * sourceId is the primary key of imports, so this returns only 0 or 1.
     */
    @Query("SELECT COUNT(*) FROM imports WHERE sourceId = :sourceId AND status = 'done'")
    suspend fun importDoneCount(sourceId: String): Int

    @Query("DELETE FROM imports") suspend fun clearImports()

    // ---- ai jobs ----
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putAiJob(job: AiJobEntity)

    @Query("SELECT * FROM ai_jobs WHERE id = :id") suspend fun getAiJob(id: String): AiJobEntity?

    @Query(
        "UPDATE ai_jobs SET status = :state, completedAtIso = :completedAt, resultArtifactUri = :resultUri WHERE id = :id"
    )
    /**
     * A null argument clears completedAtIso or resultArtifactUri, and an unknown id updates
     * nothing.
     */
    suspend fun updateAiJob(id: String, state: String, completedAt: String?, resultUri: String?)

    @Query("SELECT * FROM ai_jobs ORDER BY requestedAtIso DESC LIMIT :limit")
    fun observeRecentAiJobs(limit: Int): Flow<List<AiJobEntity>>

    @Query("SELECT * FROM ai_jobs WHERE sourceRecordId = :recordId ORDER BY requestedAtIso DESC")
    fun observeAiJobs(recordId: String): Flow<List<AiJobEntity>>

    /** 最も古い queued ジョブ1件（requestedAt 昇順） */
    @Query("SELECT * FROM ai_jobs WHERE status = 'queued' ORDER BY requestedAtIso ASC LIMIT 1")
    suspend fun latestWaitingAiJob(): AiJobEntity?

    // ---- sync logs (保持は直近 200 件、超過分を削除) ----
    @Insert suspend fun addLog(log: SyncLogEntity)

    /**
     * Keeps the 200 rows with the latest at values, so with 150 rows nothing is deleted.
     */
    @Query("DELETE FROM sync_logs WHERE id NOT IN (SELECT id FROM sync_logs ORDER BY at DESC LIMIT 200)")
    suspend fun trimLogs()

    @Query("SELECT * FROM sync_logs ORDER BY at DESC LIMIT :limit")
    fun observeLogs(limit: Int): Flow<List<SyncLogEntity>>
}
