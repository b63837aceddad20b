/*
 * Stores and reads rows of the imports, ai_jobs and sync_logs tables for the AuxDao interface on
 * top of a Room database. Inserts go through three insert adapters, and updates and deletes
 * through prepared statements, all inside performSuspending with a writable connection in a
 * transaction. Reads prepare a statement, bind arguments starting at index 1, resolve column
 * indices by name, step through the rows and map each one to an entity, and always close the
 * statement in a finally block. Single-row reads return null or zero when nothing matches. The
 * observe methods return Flows that re-run their query whenever the named table changes.
 */
package jp.pelveno.lifearchive.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * These suppressions only silence warnings about unchecked casts, deprecated or removed APIs and
 * redundant projections. They do not change behaviour.
 */
@Suppress(
    names =
        [
            "UNCHECKED_CAST",
            "DEPRECATION",
            "REDUNDANT_PROJECTION",
            "REMOVAL",
        ],
)
/**
 * Runs every statement on the given RoomDatabase. Each method gets its own connection through
 * performSuspending or createFlow, so no connection or statement is held between calls. The three
 * adapter fields are the only other state.
 */
public class AuxDao_Impl(
    private val __db: RoomDatabase,
) : AuxDao {
    /**
     * The same adapter serves both the single-row and the list insert of ImportEntity. How it
     * treats a row whose key already exists is decided inside ImportEntityInsertAdapter.
     */
    private val __insertAdapterOfImportEntity: EntityInsertAdapter<ImportEntity> = ImportEntityInsertAdapter()

    /**
     * Used only by putAiJob. Rows it writes show up in both ai_jobs Flows.
     */
    private val __insertAdapterOfAiJobEntity: EntityInsertAdapter<AiJobEntity> = AiJobEntityInsertAdapter()

    /**
     * Used only by addLog. Rows it writes show up in the observeLogs Flow, and trimLogs later
     * prunes them.
     */
    private val __insertAdapterOfSyncLogEntity: EntityInsertAdapter<SyncLogEntity> = SyncLogEntityInsertAdapter()

    /**
     * The flags (false, true) ask for a writable connection inside a transaction, so an exception
     * from the adapter rolls back the insert.
     */
    public override suspend fun putImport(entity: ImportEntity): Unit =
        performSuspending(__db, false, true) { _connection ->
            __insertAdapterOfImportEntity.insert(_connection, entity)
        }

    /**
     * The whole list is inserted in one transaction: if any row throws, none of the list is kept.
     * An empty list runs an empty transaction and writes nothing.
     */
    public override suspend fun putImports(list: List<ImportEntity>): Unit =
        performSuspending(__db, false, true) { _connection ->
            __insertAdapterOfImportEntity.insert(_connection, list)
        }

    /**
     * Writes to ai_jobs, so collectors of observeAiJobs and observeRecentAiJobs receive a fresh
     * list after it commits.
     */
    public override suspend fun putAiJob(job: AiJobEntity): Unit =
        performSuspending(__db, false, true) { _connection ->
            __insertAdapterOfAiJobEntity.insert(_connection, job)
        }

    /**
     * Writes to sync_logs, which wakes observeLogs. Nothing here caps the table; only trimLogs
     * removes old rows.
     */
    public override suspend fun addLog(log: SyncLogEntity): Unit =
        performSuspending(__db, false, true) { _connection ->
            __insertAdapterOfSyncLogEntity.insert(_connection, log)
        }

    /**
     * Counts the imports for one source whose status is exactly 'done'. The flags (true, false)
     * ask for a read-only connection with no transaction.
     */
    public override suspend fun importDoneCount(sourceId: String): Int {
        // The status is matched as the literal text 'done', so rows with any other status value,
        // including a different spelling or case, are not counted.
        val _sql: String = "SELECT COUNT(*) FROM imports WHERE source_id = ? AND status = 'done'"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // SQLite placeholders are numbered from 1, so the single '?' is bound at index 1.
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, sourceId)
                val _result: Int
                // COUNT(*) always returns exactly one row, even when nothing matches, so the 0 in
                // the else branch is only a fallback. A source with no done imports gets 0 from
                // the count itself.
                if (_stmt.step()) {
                    val _tmp: Int
                    // The count comes back as a Long in column 0 and is narrowed to Int for the
                    // return type.
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                _result
            } finally {
                // Closing in finally releases the statement even when binding or stepping throws.
                _stmt.close()
            }
        }
    }

    /**
     * Fetches one job by id, or null when no row has that id. LIMIT 1 stops the read after the
     * first match.
     */
    public override suspend fun getAiJob(id: String): AiJobEntity? {
        val _sql: String = "SELECT * FROM ai_jobs WHERE id = ? LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, id)
                // All column indices are looked up by name before the first step.
                // getColumnIndexOrThrow throws if a column is missing, so a mismatch between the
                // table and AiJobEntity fails here, before any row is read.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "record_id")
                val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
                val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
                val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
                val _columnIndexOfRequestedAt: Int = getColumnIndexOrThrow(_stmt, "requested_at")
                val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completed_at")
                val _columnIndexOfResultUri: Int = getColumnIndexOrThrow(_stmt, "result_uri")
                val _columnIndexOfSentChars: Int = getColumnIndexOrThrow(_stmt, "sent_chars")
                val _columnIndexOfSentBytes: Int = getColumnIndexOrThrow(_stmt, "sent_bytes")
                val _columnIndexOfMasked: Int = getColumnIndexOrThrow(_stmt, "masked")
                val _result: AiJobEntity?
                if (_stmt.step()) {
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpRecordId: String
                    _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
                    val _tmpOperation: String
                    _tmpOperation = _stmt.getText(_columnIndexOfOperation)
                    val _tmpState: String
                    _tmpState = _stmt.getText(_columnIndexOfState)
                    val _tmpProvider: String
                    _tmpProvider = _stmt.getText(_columnIndexOfProvider)
                    val _tmpRequestedAt: String
                    _tmpRequestedAt = _stmt.getText(_columnIndexOfRequestedAt)
                    // completed_at and result_uri are the only columns checked with isNull, so SQL
                    // NULL becomes Kotlin null. The other text columns are read straight into
                    // non-null Strings and must hold values.
                    val _tmpCompletedAt: String?
                    if (_stmt.isNull(_columnIndexOfCompletedAt)) {
                        _tmpCompletedAt = null
                    } else {
                        _tmpCompletedAt = _stmt.getText(_columnIndexOfCompletedAt)
                    }
                    val _tmpResultUri: String?
                    if (_stmt.isNull(_columnIndexOfResultUri)) {
                        _tmpResultUri = null
                    } else {
                        _tmpResultUri = _stmt.getText(_columnIndexOfResultUri)
                    }
                    val _tmpSentChars: Int
                    // sent_chars is narrowed from Long to Int to fit the entity field, while
                    // sent_bytes keeps the full Long.
                    _tmpSentChars = _stmt.getLong(_columnIndexOfSentChars).toInt()
                    val _tmpSentBytes: Long
                    _tmpSentBytes = _stmt.getLong(_columnIndexOfSentBytes)
                    val _tmpMasked: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfMasked).toInt()
                    // masked is stored as an integer, and any non-zero value counts as true: 1
                    // gives true, 0 gives false and 2 also gives true.
                    _tmpMasked = _tmp != 0
                    _result =
                        AiJobEntity(
                            id = _tmpId,
                            recordId = _tmpRecordId,
                            operation = _tmpOperation,
                            state = _tmpState,
                            provider = _tmpProvider,
                            requestedAt = _tmpRequestedAt,
                            completedAt = _tmpCompletedAt,
                            resultUri = _tmpResultUri,
                            sentChars = _tmpSentChars,
                            sentBytes = _tmpSentBytes,
                            masked = _tmpMasked,
                        )
                } else {
                    // Reached when step() finds no row for the id, so callers must handle a null
                    // job.
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns the newest job whose state is 'shared_waiting', or null if there is none.
     * requested_at is a text column, so ORDER BY compares strings. "Latest" holds only while the
     * stored timestamp format sorts as text in time order.
     */
    public override suspend fun latestWaitingAiJob(): AiJobEntity? {
        val _sql: String =
            "SELECT * FROM ai_jobs WHERE state = 'shared_waiting' ORDER BY requested_at DESC LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // The query has no placeholders, so nothing is bound before stepping.
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "record_id")
                val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
                val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
                val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
                val _columnIndexOfRequestedAt: Int = getColumnIndexOrThrow(_stmt, "requested_at")
                val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completed_at")
                val _columnIndexOfResultUri: Int = getColumnIndexOrThrow(_stmt, "result_uri")
                val _columnIndexOfSentChars: Int = getColumnIndexOrThrow(_stmt, "sent_chars")
                val _columnIndexOfSentBytes: Int = getColumnIndexOrThrow(_stmt, "sent_bytes")
                val _columnIndexOfMasked: Int = getColumnIndexOrThrow(_stmt, "masked")
                val _result: AiJobEntity?
                if (_stmt.step()) {
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpRecordId: String
                    _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
                    val _tmpOperation: String
                    _tmpOperation = _stmt.getText(_columnIndexOfOperation)
                    val _tmpState: String
                    _tmpState = _stmt.getText(_columnIndexOfState)
                    val _tmpProvider: String
                    _tmpProvider = _stmt.getText(_columnIndexOfProvider)
                    val _tmpRequestedAt: String
                    _tmpRequestedAt = _stmt.getText(_columnIndexOfRequestedAt)
                    val _tmpCompletedAt: String?
                    if (_stmt.isNull(_columnIndexOfCompletedAt)) {
                        _tmpCompletedAt = null
                    } else {
                        _tmpCompletedAt = _stmt.getText(_columnIndexOfCompletedAt)
                    }
                    val _tmpResultUri: String?
                    if (_stmt.isNull(_columnIndexOfResultUri)) {
                        _tmpResultUri = null
                    } else {
                        _tmpResultUri = _stmt.getText(_columnIndexOfResultUri)
                    }
                    val _tmpSentChars: Int
                    _tmpSentChars = _stmt.getLong(_columnIndexOfSentChars).toInt()
                    val _tmpSentBytes: Long
                    _tmpSentBytes = _stmt.getLong(_columnIndexOfSentBytes)
                    val _tmpMasked: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfMasked).toInt()
                    _tmpMasked = _tmp != 0
                    // This builds the same mapping as getAiJob, with the same null handling for
                    // completed_at and result_uri and the same non-zero rule for masked.
                    _result =
                        AiJobEntity(
                            id = _tmpId,
                            recordId = _tmpRecordId,
                            operation = _tmpOperation,
                            state = _tmpState,
                            provider = _tmpProvider,
                            requestedAt = _tmpRequestedAt,
                            completedAt = _tmpCompletedAt,
                            resultUri = _tmpResultUri,
                            sentChars = _tmpSentChars,
                            sentBytes = _tmpSentBytes,
                            masked = _tmpMasked,
                        )
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns a Flow of every job for one record, newest requested_at first. createFlow watches
     * the table list ["ai_jobs"] and re-runs this block after each committed change to that table,
     * such as putAiJob or updateAiJob, emitting the whole list again.
     */
    public override fun observeAiJobs(recordId: String): Flow<List<AiJobEntity>> {
        val _sql: String = "SELECT * FROM ai_jobs WHERE record_id = ? ORDER BY requested_at DESC"
        // The false flag runs each query without a transaction. Every emission is a fresh read on
        // its own connection.
        return createFlow(__db, false, arrayOf("ai_jobs")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, recordId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "record_id")
                val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
                val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
                val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
                val _columnIndexOfRequestedAt: Int = getColumnIndexOrThrow(_stmt, "requested_at")
                val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completed_at")
                val _columnIndexOfResultUri: Int = getColumnIndexOrThrow(_stmt, "result_uri")
                val _columnIndexOfSentChars: Int = getColumnIndexOrThrow(_stmt, "sent_chars")
                val _columnIndexOfSentBytes: Int = getColumnIndexOrThrow(_stmt, "sent_bytes")
                val _columnIndexOfMasked: Int = getColumnIndexOrThrow(_stmt, "masked")
                // The list starts empty, so a record with no jobs emits an empty list rather than
                // null.
                val _result: MutableList<AiJobEntity> = mutableListOf()
                // Each step moves to the next row until the rows run out. Each pass maps one row,
                // so the list keeps the query's ordering.
                while (_stmt.step()) {
                    val _item: AiJobEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpRecordId: String
                    _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
                    val _tmpOperation: String
                    _tmpOperation = _stmt.getText(_columnIndexOfOperation)
                    val _tmpState: String
                    _tmpState = _stmt.getText(_columnIndexOfState)
                    val _tmpProvider: String
                    _tmpProvider = _stmt.getText(_columnIndexOfProvider)
                    val _tmpRequestedAt: String
                    _tmpRequestedAt = _stmt.getText(_columnIndexOfRequestedAt)
                    val _tmpCompletedAt: String?
                    if (_stmt.isNull(_columnIndexOfCompletedAt)) {
                        _tmpCompletedAt = null
                    } else {
                        _tmpCompletedAt = _stmt.getText(_columnIndexOfCompletedAt)
                    }
                    val _tmpResultUri: String?
                    if (_stmt.isNull(_columnIndexOfResultUri)) {
                        _tmpResultUri = null
                    } else {
                        _tmpResultUri = _stmt.getText(_columnIndexOfResultUri)
                    }
                    val _tmpSentChars: Int
                    _tmpSentChars = _stmt.getLong(_columnIndexOfSentChars).toInt()
                    val _tmpSentBytes: Long
                    _tmpSentBytes = _stmt.getLong(_columnIndexOfSentBytes)
                    val _tmpMasked: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfMasked).toInt()
                    _tmpMasked = _tmp != 0
                    _item =
                        AiJobEntity(
                            id = _tmpId,
                            recordId = _tmpRecordId,
                            operation = _tmpOperation,
                            state = _tmpState,
                            provider = _tmpProvider,
                            requestedAt = _tmpRequestedAt,
                            completedAt = _tmpCompletedAt,
                            resultUri = _tmpResultUri,
                            sentChars = _tmpSentChars,
                            sentBytes = _tmpSentBytes,
                            masked = _tmpMasked,
                        )
                    // Rows are appended in cursor order, so the first element is the most recently
                    // requested job.
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Emits the newest jobs across all records, capped at limit rows. SQLite treats a LIMIT of 0
     * as no rows and a negative LIMIT as no cap, so -1 emits every job.
     */
    public override fun observeRecentAiJobs(limit: Int): Flow<List<AiJobEntity>> {
        val _sql: String = "SELECT * FROM ai_jobs ORDER BY requested_at DESC LIMIT ?"
        return createFlow(__db, false, arrayOf("ai_jobs")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // The Int limit is widened to Long because placeholders bind integers as 64-bit
                // values.
                _stmt.bindLong(_argIndex, limit.toLong())
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "record_id")
                val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
                val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
                val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
                val _columnIndexOfRequestedAt: Int = getColumnIndexOrThrow(_stmt, "requested_at")
                val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completed_at")
                val _columnIndexOfResultUri: Int = getColumnIndexOrThrow(_stmt, "result_uri")
                val _columnIndexOfSentChars: Int = getColumnIndexOrThrow(_stmt, "sent_chars")
                val _columnIndexOfSentBytes: Int = getColumnIndexOrThrow(_stmt, "sent_bytes")
                val _columnIndexOfMasked: Int = getColumnIndexOrThrow(_stmt, "masked")
                val _result: MutableList<AiJobEntity> = mutableListOf()
                // Apart from the missing record filter, this row mapping matches observeAiJobs.
                while (_stmt.step()) {
                    val _item: AiJobEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpRecordId: String
                    _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
                    val _tmpOperation: String
                    _tmpOperation = _stmt.getText(_columnIndexOfOperation)
                    val _tmpState: String
                    _tmpState = _stmt.getText(_columnIndexOfState)
                    val _tmpProvider: String
                    _tmpProvider = _stmt.getText(_columnIndexOfProvider)
                    val _tmpRequestedAt: String
                    _tmpRequestedAt = _stmt.getText(_columnIndexOfRequestedAt)
                    val _tmpCompletedAt: String?
                    if (_stmt.isNull(_columnIndexOfCompletedAt)) {
                        _tmpCompletedAt = null
                    } else {
                        _tmpCompletedAt = _stmt.getText(_columnIndexOfCompletedAt)
                    }
                    val _tmpResultUri: String?
                    if (_stmt.isNull(_columnIndexOfResultUri)) {
                        _tmpResultUri = null
                    } else {
                        _tmpResultUri = _stmt.getText(_columnIndexOfResultUri)
                    }
                    val _tmpSentChars: Int
                    _tmpSentChars = _stmt.getLong(_columnIndexOfSentChars).toInt()
                    val _tmpSentBytes: Long
                    _tmpSentBytes = _stmt.getLong(_columnIndexOfSentBytes)
                    val _tmpMasked: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfMasked).toInt()
                    _tmpMasked = _tmp != 0
                    _item =
                        AiJobEntity(
                            id = _tmpId,
                            recordId = _tmpRecordId,
                            operation = _tmpOperation,
                            state = _tmpState,
                            provider = _tmpProvider,
                            requestedAt = _tmpRequestedAt,
                            completedAt = _tmpCompletedAt,
                            resultUri = _tmpResultUri,
                            sentChars = _tmpSentChars,
                            sentBytes = _tmpSentBytes,
                            masked = _tmpMasked,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Emits up to limit log rows with the highest id first. It watches sync_logs, so addLog and
     * trimLogs both cause a new emission. A limit of 0 emits an empty list, and a negative limit
     * emits every row.
     */
    public override fun observeLogs(limit: Int): Flow<List<SyncLogEntity>> {
        val _sql: String = "SELECT * FROM sync_logs ORDER BY id DESC LIMIT ?"
        return createFlow(__db, false, arrayOf("sync_logs")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindLong(_argIndex, limit.toLong())
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
                val _columnIndexOfEvent: Int = getColumnIndexOrThrow(_stmt, "event")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
                val _result: MutableList<SyncLogEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: SyncLogEntity
                    val _tmpId: Long
                    // The id column is read as a Long, and both the ordering here and the pruning
                    // in trimLogs rely on it.
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpAt: String
                    _tmpAt = _stmt.getText(_columnIndexOfAt)
                    val _tmpEvent: String
                    _tmpEvent = _stmt.getText(_columnIndexOfEvent)
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpMessage: String
                    // Every log column, message included, is read as non-null, so a NULL stored in
                    // any of them is not turned into Kotlin null here.
                    _tmpMessage = _stmt.getText(_columnIndexOfMessage)
                    _item =
                        SyncLogEntity(
                            id = _tmpId,
                            at = _tmpAt,
                            event = _tmpEvent,
                            status = _tmpStatus,
                            message = _tmpMessage,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes every row in imports inside a write transaction. Afterward importDoneCount returns 0
     * for every source until new imports are added.
     */
    public override suspend fun clearImports() {
        val _sql: String = "DELETE FROM imports"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // One step runs the DELETE. Its Boolean result is ignored because a DELETE returns
                // no rows.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Overwrites state, completed_at and result_uri on the job with this id. An id that matches
     * nothing changes no row and raises no error. A null argument writes SQL NULL, clearing any
     * earlier value rather than keeping it.
     */
    public override suspend fun updateAiJob(
        id: String,
        state: String,
        completedAt: String?,
        resultUri: String?,
    ) {
        // The placeholder order fixes the bind indices: state is 1, completed_at is 2, result_uri
        // is 3 and id is 4. Reordering the SQL requires renumbering the binds below.
        val _sql: String =
            "UPDATE ai_jobs SET state = ?, completed_at = ?, result_uri = ? WHERE id = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, state)
                _argIndex = 2
                // A null completion time is bound as SQL NULL, which getAiJob later reads back as
                // a null completedAt.
                if (completedAt == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, completedAt)
                }
                _argIndex = 3
                if (resultUri == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, resultUri)
                }
                _argIndex = 4
                _stmt.bindText(_argIndex, id)
                // One step applies the update inside the transaction opened by performSuspending,
                // and ai_jobs observers are notified after it commits.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Keeps only the 500 rows with the highest ids in sync_logs and deletes the rest. For example,
     * with ids 1 to 620 the subquery keeps 121 to 620, so ids 1 to 120 are removed. With 500 rows
     * or fewer, nothing is deleted.
     */
    public override suspend fun trimLogs() {
        // The subquery picks the ids to keep, and NOT IN deletes everything else. Changing the 500
        // changes how many log rows survive each call.
        val _sql: String = "DELETE FROM sync_logs WHERE id NOT IN (SELECT id FROM sync_logs ORDER BY id DESC LIMIT 500)"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Writes one imports row per entity. With INSERT OR REPLACE a row whose source_id already
     * exists is replaced, matching the REPLACE rule of putImport and putImports.
     */
    private class ImportEntityInsertAdapter : EntityInsertAdapter<ImportEntity>() {
        protected override fun createQuery(): String =
            "INSERT OR REPLACE INTO `imports` (`source_id`,`source_type`,`content_hash`,`imported_at`,`status`,`error`) VALUES (?,?,?,?,?,?)"

        // Placeholder n matches the nth column above; error is the only nullable field.
        protected override fun bind(statement: SQLiteStatement, entity: ImportEntity) {
            statement.bindText(1, entity.sourceId)
            statement.bindText(2, entity.sourceType)
            statement.bindText(3, entity.contentHash)
            statement.bindText(4, entity.importedAt)
            statement.bindText(5, entity.status)
            val _tmpError: String? = entity.error
            if (_tmpError == null) {
                statement.bindNull(6)
            } else {
                statement.bindText(6, _tmpError)
            }
        }
    }

    /**
     * Writes one ai_jobs row. With INSERT OR REPLACE a job whose id already exists is replaced,
     * matching the REPLACE rule of putAiJob.
     */
    private class AiJobEntityInsertAdapter : EntityInsertAdapter<AiJobEntity>() {
        protected override fun createQuery(): String =
            "INSERT OR REPLACE INTO `ai_jobs` (`id`,`record_id`,`operation`,`state`,`provider`,`requested_at`,`completed_at`,`result_uri`,`sent_chars`,`sent_bytes`,`masked`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: AiJobEntity) {
            statement.bindText(1, entity.id)
            statement.bindText(2, entity.recordId)
            statement.bindText(3, entity.operation)
            statement.bindText(4, entity.state)
            statement.bindText(5, entity.provider)
            statement.bindText(6, entity.requestedAt)
            // completedAt and resultUri are the only nullable fields.
            val _tmpCompletedAt: String? = entity.completedAt
            if (_tmpCompletedAt == null) {
                statement.bindNull(7)
            } else {
                statement.bindText(7, _tmpCompletedAt)
            }
            val _tmpResultUri: String? = entity.resultUri
            if (_tmpResultUri == null) {
                statement.bindNull(8)
            } else {
                statement.bindText(8, _tmpResultUri)
            }
            statement.bindLong(9, entity.sentChars.toLong())
            statement.bindLong(10, entity.sentBytes)
            // masked is stored as 1 or 0, the same encoding the reads above turn back into a
            // Boolean.
            val _tmp: Int = if (entity.masked) 1 else 0
            statement.bindLong(11, _tmp.toLong())
        }
    }

    /**
     * Writes one sync_logs row with a plain INSERT, as addLog has no conflict strategy. The id
     * goes through nullif, so an id of 0 reaches the AUTOINCREMENT key as NULL and a new id is
     * assigned.
     */
    private class SyncLogEntityInsertAdapter : EntityInsertAdapter<SyncLogEntity>() {
        protected override fun createQuery(): String =
            "INSERT INTO `sync_logs` (`id`,`at`,`event`,`status`,`message`) VALUES (nullif(?, 0),?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: SyncLogEntity) {
            statement.bindLong(1, entity.id)
            statement.bindText(2, entity.at)
            statement.bindText(3, entity.event)
            statement.bindText(4, entity.status)
            statement.bindText(5, entity.message)
        }
    }

    /**
     * Gives the database setup the list of type converters this access object depends on.
     */
    public companion object {
        /**
         * The list is empty because every column here is read and written as a plain text, integer
         * or Boolean value, with no converter in between.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
