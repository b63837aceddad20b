/*
 * Defines the Room database for an archive of records, attachments, import tracking, AI job logs
 * and sync logs, all at schema version 1. When the database opens, Room uses the delegate built in
 * createOpenDelegate: it creates every table and index on a fresh file, checks on later opens that
 * the live schema matches the declared one, and starts change tracking. The invalidation tracker
 * and clearAllTables work on the same six table names, so a table added here must be added to
 * every list. The two DAOs are built lazily and share this database instance.
 */
package jp.pelveno.lifearchive.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.FtsTableInfo
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * These suppressions silence the naming and style inspections that the underscore-prefixed locals
 * and properties in this class would otherwise trigger.
 */
@Suppress(names = ["CLASS_NAME_INCORRECT", "LocalVariableName", "LocalVariableType", "LocalVariableName",
        "RedundantVisibilityModifier", "FunctionName", "RemoveRedundantQualifierName", "PropertyName",
        "ClassName", "MemberVisibilityCanBePrivate", "PrivatePropertyName", "NAME_SHADOWING"])
/**
 * Concrete AppDatabase that Room instantiates; callers reach data only through recordDao() and
 * auxDao().
 */
class AppDatabase_Impl : AppDatabase() {
    /**
     * Built on the first recordDao() call and then reused. Kotlin's default lazy is synchronized,
     * so concurrent first calls still yield a single RecordDao_Impl, which receives this database
     * to run its queries.
     */
    private val _recordDao: Lazy<RecordDao> = lazy {
        RecordDao_Impl(this)
    }

    /**
     * Same lazy, single-instance pattern as the record DAO, serving auxDao().
     */
    private val _auxDao: Lazy<AuxDao> = lazy {
        AuxDao_Impl(this)
    }

    /**
     * Room calls this while opening the database; the returned delegate decides how tables are
     * created, dropped, validated and tracked.
     */
    protected override fun createOpenDelegate(): RoomOpenDelegate {
        // Version 1 is the schema version. The first hash is the identity hash, and it is the same
        // string written into room_master_table below, so on each open Room compares the stored
        // value with this one. A schema change therefore needs a new version, a new hash and a
        // matching insert together.
        val _openDelegate = object : RoomOpenDelegate(1,
                "b4e3d84ecd1bef774b32896617c0aa7b", "fac98451d056bb09f5aea811db084b3d") {
            // Runs only when the file has no schema yet. IF NOT EXISTS on every statement means a
            // partly created schema is filled in rather than failing.
            public override fun createAllTables(connection: SQLiteConnection) {
                // row_id is the autoincrement key, while the text id is the identifier the unique
                // index below enforces. Only source_ref and source_record_id accept NULL, and the
                // validation map marks exactly those two as nullable.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `records` (`row_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` TEXT NOT NULL, `title` TEXT NOT NULL, `kind` TEXT NOT NULL, `source` TEXT NOT NULL, `created_at` TEXT NOT NULL, `updated_at` TEXT NOT NULL, `created_epoch` INTEGER NOT NULL, `md_uri` TEXT NOT NULL, `rel_path` TEXT NOT NULL, `privacy` TEXT NOT NULL, `status` TEXT NOT NULL, `source_ref` TEXT, `source_record_id` TEXT, `content_hash` TEXT NOT NULL, `category` TEXT NOT NULL, `tags` TEXT NOT NULL, `preview` TEXT NOT NULL, `body_empty` INTEGER NOT NULL, `attachment_count` INTEGER NOT NULL, `hash_ok` INTEGER NOT NULL)")
                // Unique, so two rows can never share an id even though each gets its own row_id;
                // a duplicate insert hits this constraint.
                connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_records_id` ON `records` (`id`)")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_records_created_epoch` ON `records` (`created_epoch`)")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_records_source_record_id` ON `records` (`source_record_id`)")
                // The full-text table stores its own copy of title and body, with no content=
                // source and no foreign key to records. Any sync between the two tables has to
                // come from the DAO. unicode61 splits words by Unicode rules rather than ASCII
                // only.
                connection.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `record_fts` USING FTS4(`title` TEXT NOT NULL, `body` TEXT NOT NULL, tokenize=unicode61)")
                // Keyed by the text id. record_id is indexed but not declared as a foreign key, so
                // deleting a record does not cascade to its attachments.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `attachments` (`id` TEXT NOT NULL, `record_id` TEXT NOT NULL, `attachment_uri` TEXT NOT NULL, `mime_type` TEXT NOT NULL, `sha256` TEXT NOT NULL, `byte_size` INTEGER NOT NULL, `path` TEXT NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`id`))")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_attachments_record_id` ON `attachments` (`record_id`)")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_attachments_sha256` ON `attachments` (`sha256`)")
                // source_id is the primary key, so each source has at most one import row; error
                // is the only nullable column.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `imports` (`source_id` TEXT NOT NULL, `source_type` TEXT NOT NULL, `content_hash` TEXT NOT NULL, `imported_at` TEXT NOT NULL, `status` TEXT NOT NULL, `error` TEXT, PRIMARY KEY(`source_id`))")
                // completed_at and result_uri stay NULL until a job finishes, and every other
                // column must be set on insert.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `ai_jobs` (`id` TEXT NOT NULL, `record_id` TEXT NOT NULL, `operation` TEXT NOT NULL, `state` TEXT NOT NULL, `provider` TEXT NOT NULL, `requested_at` TEXT NOT NULL, `completed_at` TEXT, `result_uri` TEXT, `sent_chars` INTEGER NOT NULL, `sent_bytes` INTEGER NOT NULL, `masked` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_ai_jobs_record_id` ON `ai_jobs` (`record_id`)")
                // Rows get increasing integer ids from AUTOINCREMENT, which keeps the log in
                // insertion order.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `at` TEXT NOT NULL, `event` TEXT NOT NULL, `status` TEXT NOT NULL, `message` TEXT NOT NULL)")
                // This table holds the identity hash that Room checks on each open. The INSERT OR
                // REPLACE keeps a single row under the fixed id, so re-running creation overwrites
                // rather than duplicates it.
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b4e3d84ecd1bef774b32896617c0aa7b')")
            }

            // Used when Room rebuilds the schema destructively. Dropping a table also drops its
            // indexes. room_master_table is left alone because createAllTables rewrites its row.
            public override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `records`")
                connection.execSQL("DROP TABLE IF EXISTS `record_fts`")
                connection.execSQL("DROP TABLE IF EXISTS `attachments`")
                connection.execSQL("DROP TABLE IF EXISTS `imports`")
                connection.execSQL("DROP TABLE IF EXISTS `ai_jobs`")
                connection.execSQL("DROP TABLE IF EXISTS `sync_logs`")
            }

            // Nothing runs after first creation beyond createAllTables.
            public override fun onCreate(connection: SQLiteConnection) {
            }

            // Must run on every open so the tracker sets up its bookkeeping on this connection;
            // without it, observers of these tables would not be notified of writes.
            public override fun onOpen(connection: SQLiteConnection) {
                internalInitInvalidationTracker(connection)
            }

            // Before any migration, removes the triggers Room installs to keep FTS tables in sync
            // with a content table. That way a migration that alters tables is not blocked by
            // stale triggers.
            public override fun onPreMigrate(connection: SQLiteConnection) {
                dropFtsSyncTriggers(connection)
            }

            // No work after migrations; validation follows through onValidateSchema.
            public override fun onPostMigrate(connection: SQLiteConnection) {
            }

            // Builds the expected description of each table, reads the live one from SQLite, and
            // returns at the first mismatch in the order records, record_fts, attachments,
            // imports, ai_jobs, sync_logs. Example: if an existing file's records table lacked
            // hash_ok, the read would show 20 columns against 21 expected, equals would fail, and
            // the message would print both descriptions under RecordEntity.
            public override fun onValidateSchema(connection: SQLiteConnection):
                    RoomOpenDelegate.ValidationResult {
                val _columnsRecords: MutableMap<String, TableInfo.Column> = mutableMapOf()
                // Column arguments are name, SQLite type, notNull, primary-key position and
                // default. Position 1 marks row_id as the sole key column and 0 means not part of
                // the key; a two-column key would use 1 and 2.
                _columnsRecords.put("row_id", TableInfo.Column("row_id", "INTEGER", true, 1, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsRecords.put("id", TableInfo.Column("id", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsRecords.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsRecords.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsRecords.put("source", TableInfo.Column("source", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsRecords.put("created_at", TableInfo.Column("created_at", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsRecords.put("updated_at", TableInfo.Column("updated_at", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsRecords.put("created_epoch", TableInfo.Column("created_epoch", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsRecords.put("md_uri", TableInfo.Column("md_uri", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsRecords.put("rel_path", TableInfo.Column("rel_path", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsRecords.put("privacy", TableInfo.Column("privacy", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsRecords.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                // notNull is false here and for source_record_id, matching the only two nullable
                // columns in the CREATE statement.
                _columnsRecords.put("source_ref", TableInfo.Column("source_ref", "TEXT", false, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsRecords.put("source_record_id", TableInfo.Column("source_record_id",
                        "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsRecords.put("content_hash", TableInfo.Column("content_hash", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsRecords.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsRecords.put("tags", TableInfo.Column("tags", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsRecords.put("preview", TableInfo.Column("preview", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsRecords.put("body_empty", TableInfo.Column("body_empty", "INTEGER", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsRecords.put("attachment_count", TableInfo.Column("attachment_count",
                        "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsRecords.put("hash_ok", TableInfo.Column("hash_ok", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                // Empty, so the live records table must also have no foreign keys to pass
                // validation.
                val _foreignKeysRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesRecords: MutableSet<TableInfo.Index> = mutableSetOf()
                // The second argument marks uniqueness. Only index_records_id is unique, mirroring
                // the CREATE UNIQUE INDEX statement.
                _indicesRecords.add(TableInfo.Index("index_records_id", true, listOf("id"),
                        listOf("ASC")))
                _indicesRecords.add(TableInfo.Index("index_records_created_epoch", false,
                        listOf("created_epoch"), listOf("ASC")))
                _indicesRecords.add(TableInfo.Index("index_records_source_record_id", false,
                        listOf("source_record_id"), listOf("ASC")))
                val _infoRecords: TableInfo = TableInfo("records", _columnsRecords,
                        _foreignKeysRecords, _indicesRecords)
                // Reads the table's actual columns, foreign keys and indexes from the open
                // connection for comparison with the expected value.
                val _existingRecords: TableInfo = TableInfo.read(connection, "records")
                // A false result makes Room reject the open or migration with this message,
                // instead of running queries against a mismatched table.
                if (!_infoRecords.equals(_existingRecords)) {
                    return RoomOpenDelegate.ValidationResult(false, """
                            records(jp.pelveno.lifearchive.data.local.RecordEntity).
                             Expected:
                            ${_infoRecords}
                             Found:
                            ${_existingRecords}
                            """.trimIndent())
                }
                // FTS tables are compared by column names and the options parsed from the creation
                // SQL, not by per-column types.
                val _columnsRecordFts: MutableSet<String> = mutableSetOf()
                _columnsRecordFts.add("title")
                _columnsRecordFts.add("body")
                // This SQL must stay identical in its options to the CREATE VIRTUAL TABLE
                // statement in createAllTables, or validation fails, for example if the tokenizer
                // differs.
                val _infoRecordFts: FtsTableInfo = FtsTableInfo("record_fts", _columnsRecordFts,
                        "CREATE VIRTUAL TABLE IF NOT EXISTS `record_fts` USING FTS4(`title` TEXT NOT NULL, `body` TEXT NOT NULL, tokenize=unicode61)")
                val _existingRecordFts: FtsTableInfo = FtsTableInfo.read(connection, "record_fts")
                if (!_infoRecordFts.equals(_existingRecordFts)) {
                    return RoomOpenDelegate.ValidationResult(false, """
                            record_fts(jp.pelveno.lifearchive.data.local.RecordFts).
                             Expected:
                            ${_infoRecordFts}
                             Found:
                            ${_existingRecordFts}
                            """.trimIndent())
                }
                // Same comparison for attachments: id is primary-key position 1 and every column
                // is NOT NULL.
                val _columnsAttachments: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsAttachments.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsAttachments.put("record_id", TableInfo.Column("record_id", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAttachments.put("attachment_uri", TableInfo.Column("attachment_uri", "TEXT",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAttachments.put("mime_type", TableInfo.Column("mime_type", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAttachments.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsAttachments.put("byte_size", TableInfo.Column("byte_size", "INTEGER", true,
                        0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAttachments.put("path", TableInfo.Column("path", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsAttachments.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysAttachments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                // Two non-unique indexes; the live table must have exactly these, so an extra or
                // renamed index also fails validation.
                val _indicesAttachments: MutableSet<TableInfo.Index> = mutableSetOf()
                _indicesAttachments.add(TableInfo.Index("index_attachments_record_id", false,
                        listOf("record_id"), listOf("ASC")))
                _indicesAttachments.add(TableInfo.Index("index_attachments_sha256", false,
                        listOf("sha256"), listOf("ASC")))
                val _infoAttachments: TableInfo = TableInfo("attachments", _columnsAttachments,
                        _foreignKeysAttachments, _indicesAttachments)
                val _existingAttachments: TableInfo = TableInfo.read(connection, "attachments")
                if (!_infoAttachments.equals(_existingAttachments)) {
                    return RoomOpenDelegate.ValidationResult(false, """
                            attachments(jp.pelveno.lifearchive.data.local.AttachmentEntity).
                             Expected:
                            ${_infoAttachments}
                             Found:
                            ${_existingAttachments}
                            """.trimIndent())
                }
                // source_id is the only key column, which enforces one import row per source.
                val _columnsImports: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsImports.put("source_id", TableInfo.Column("source_id", "TEXT", true, 1, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsImports.put("source_type", TableInfo.Column("source_type", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsImports.put("content_hash", TableInfo.Column("content_hash", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsImports.put("imported_at", TableInfo.Column("imported_at", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsImports.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                // error is the one nullable column in imports.
                _columnsImports.put("error", TableInfo.Column("error", "TEXT", false, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysImports: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesImports: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoImports: TableInfo = TableInfo("imports", _columnsImports,
                        _foreignKeysImports, _indicesImports)
                val _existingImports: TableInfo = TableInfo.read(connection, "imports")
                if (!_infoImports.equals(_existingImports)) {
                    return RoomOpenDelegate.ValidationResult(false, """
                            imports(jp.pelveno.lifearchive.data.local.ImportEntity).
                             Expected:
                            ${_infoImports}
                             Found:
                            ${_existingImports}
                            """.trimIndent())
                }
                // ai_jobs is checked the same way, with id as the key and one index on record_id.
                val _columnsAiJobs: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsAiJobs.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsAiJobs.put("record_id", TableInfo.Column("record_id", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsAiJobs.put("operation", TableInfo.Column("operation", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsAiJobs.put("state", TableInfo.Column("state", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsAiJobs.put("provider", TableInfo.Column("provider", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsAiJobs.put("requested_at", TableInfo.Column("requested_at", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                // completed_at and result_uri are nullable here, matching the CREATE statement.
                _columnsAiJobs.put("completed_at", TableInfo.Column("completed_at", "TEXT", false, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAiJobs.put("result_uri", TableInfo.Column("result_uri", "TEXT", false, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAiJobs.put("sent_chars", TableInfo.Column("sent_chars", "INTEGER", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAiJobs.put("sent_bytes", TableInfo.Column("sent_bytes", "INTEGER", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAiJobs.put("masked", TableInfo.Column("masked", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysAiJobs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesAiJobs: MutableSet<TableInfo.Index> = mutableSetOf()
                _indicesAiJobs.add(TableInfo.Index("index_ai_jobs_record_id", false,
                        listOf("record_id"), listOf("ASC")))
                val _infoAiJobs: TableInfo = TableInfo("ai_jobs", _columnsAiJobs, _foreignKeysAiJobs,
                        _indicesAiJobs)
                val _existingAiJobs: TableInfo = TableInfo.read(connection, "ai_jobs")
                if (!_infoAiJobs.equals(_existingAiJobs)) {
                    return RoomOpenDelegate.ValidationResult(false, """
                            ai_jobs(jp.pelveno.lifearchive.data.local.AiJobEntity).
                             Expected:
                            ${_infoAiJobs}
                             Found:
                            ${_existingAiJobs}
                            """.trimIndent())
                }
                // sync_logs has an integer key and no indexes, so any index found on the live
                // table fails validation.
                val _columnsSyncLogs: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsSyncLogs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsSyncLogs.put("at", TableInfo.Column("at", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsSyncLogs.put("event", TableInfo.Column("event", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsSyncLogs.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsSyncLogs.put("message", TableInfo.Column("message", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysSyncLogs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesSyncLogs: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoSyncLogs: TableInfo = TableInfo("sync_logs", _columnsSyncLogs,
                        _foreignKeysSyncLogs, _indicesSyncLogs)
                val _existingSyncLogs: TableInfo = TableInfo.read(connection, "sync_logs")
                if (!_infoSyncLogs.equals(_existingSyncLogs)) {
                    return RoomOpenDelegate.ValidationResult(false, """
                            sync_logs(jp.pelveno.lifearchive.data.local.SyncLogEntity).
                             Expected:
                            ${_infoSyncLogs}
                             Found:
                            ${_existingSyncLogs}
                            """.trimIndent())
                }
                // Reached only when all six tables matched.
                return RoomOpenDelegate.ValidationResult(true, null)
            }
        }
        return _openDelegate
    }

    /**
     * Room notifies observers when one of these tables changes. Mapping record_fts to
     * record_fts_content makes writes to that FTS shadow table count as changes to record_fts. No
     * views are declared.
     */
    protected override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        _shadowTablesMap.put("record_fts", "record_fts_content")
        val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "records", "record_fts",
                "attachments", "imports", "ai_jobs", "sync_logs")
    }

    /**
     * Deletes every row from the six tables but keeps the schema. The false argument tells Room
     * there are no foreign keys to defer while clearing.
     */
    public override fun clearAllTables() {
        super.performClear(false, "records", "record_fts", "attachments", "imports", "ai_jobs",
                "sync_logs")
    }

    /**
     * Tells Room which type converter classes each DAO needs. Each list comes from the DAO
     * implementation itself, so converters supplied to the builder can be checked against them.
     */
    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        _typeConvertersMap.put(RecordDao::class, RecordDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(AuxDao::class, AuxDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    /**
     * No auto-migration specs are declared.
     */
    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        return _autoMigrationSpecsSet
    }

    /**
     * The list is empty, so any upgrade beyond version 1 must come through migrations or fallback
     * behavior configured on the Room builder.
     */
    public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
            List<Migration> {
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        return _autoMigrations
    }

    /**
     * Returns the single lazily built RecordDao_Impl.
     */
    public override fun recordDao(): RecordDao = _recordDao.value

    /**
     * Returns the single lazily built AuxDao_Impl.
     */
    public override fun auxDao(): AuxDao = _auxDao.value
}
