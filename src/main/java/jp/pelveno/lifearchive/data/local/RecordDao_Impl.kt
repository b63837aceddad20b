/*
 * Implements RecordDao over a RoomDatabase, moving data between Kotlin entities and three tables:
 * records, the full-text table record_fts, and attachments. Writes go through three insert
 * adapters built once in init, or through single-statement deletes, and performSuspending runs
 * each one in its own write transaction. One-shot reads (rowIdOf, getById, count) run read-only
 * without a transaction. The observe and search methods return Flows from createFlow, which re-run
 * their query whenever a watched table changes. Records and their full-text rows share one key,
 * records.row_id = record_fts.rowid, and search joins on it.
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
 * Takes the RoomDatabase that supplies every connection used below. Apart from this handle and the
 * three adapters, the instance keeps no state, so every rule about consistency between tables
 * rests on the order in which callers invoke these methods.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class RecordDao_Impl(
  __db: RoomDatabase,
) : RecordDao {
  /**
   * Handed to performSuspending and createFlow, which choose the connection and decide whether a
   * transaction wraps each call.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insertRecord call.
   */
  private val __insertAdapterOfRecordEntity: EntityInsertAdapter<RecordEntity>

  /**
   * Reused by insertFts. The rowid it writes must equal the row_id of the record it indexes, or
   * search's join will not find that record.
   */
  private val __insertAdapterOfRecordFts: EntityInsertAdapter<RecordFts>

  /**
   * Reused by insertAttachments, which passes a whole list in one call.
   */
  private val __insertAdapterOfAttachmentEntity: EntityInsertAdapter<AttachmentEntity>

  /**
   * Builds the three insert adapters. Each one pairs a fixed INSERT OR REPLACE statement with a
   * bind function, and that function's placeholder numbers must follow the column order written in
   * the statement.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfRecordEntity = object : EntityInsertAdapter<RecordEntity>() {
      // With INSERT OR REPLACE, a row that clashes on a unique or primary key is replaced instead
      // of raising an error. The first placeholder goes through nullif, so a rowId of 0 reaches
      // row_id as NULL rather than 0, while a rowId of 42 is written as 42.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `records` (`row_id`,`id`,`title`,`kind`,`source`,`created_at`,`updated_at`,`created_epoch`,`md_uri`,`rel_path`,`privacy`,`status`,`source_ref`,`source_record_id`,`content_hash`,`category`,`tags`,`preview`,`body_empty`,`attachment_count`,`hash_ok`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder n always matches the nth column in the list above, from row_id at 1 to hash_ok
      // at 21. Adding a column means extending both the SQL and this function, and also every
      // row-decoding block further down.
      protected override fun bind(statement: SQLiteStatement, entity: RecordEntity) {
        // This value feeds the nullif in the SQL, so 0 here becomes NULL in the table.
        statement.bindLong(1, entity.rowId.toLong())
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.kind)
        statement.bindText(5, entity.source)
        statement.bindText(6, entity.createdAt)
        statement.bindText(7, entity.updatedAt)
        statement.bindLong(8, entity.createdEpoch)
        statement.bindText(9, entity.mdUri)
        statement.bindText(10, entity.relPath)
        statement.bindText(11, entity.privacy)
        statement.bindText(12, entity.status)
        // sourceRef and sourceRecordId are the only nullable fields, so they are the only ones
        // given an explicit bindNull branch. Every other field is bound directly as text or long.
        val _tmpSourceRef: String? = entity.sourceRef
        if (_tmpSourceRef == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpSourceRef)
        }
        // observeDerived and observeUnprocessedVoice both compare this column against another
        // record's id, so what is bound here decides which record a row hangs under.
        val _tmpSourceRecordId: String? = entity.sourceRecordId
        if (_tmpSourceRecordId == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpSourceRecordId)
        }
        statement.bindText(15, entity.contentHash)
        statement.bindText(16, entity.category)
        statement.bindText(17, entity.tags)
        statement.bindText(18, entity.preview)
        // Booleans are stored as 1 or 0. Reads turn any nonzero value back into true.
        val _tmp: Int = if (entity.bodyEmpty) 1 else 0
        statement.bindLong(19, _tmp.toLong())
        statement.bindLong(20, entity.attachmentCount.toLong())
        // hashOk uses the same 1/0 encoding as bodyEmpty.
        val _tmp_1: Int = if (entity.hashOk) 1 else 0
        statement.bindLong(21, _tmp_1.toLong())
      }
    }
    this.__insertAdapterOfRecordFts = object : EntityInsertAdapter<RecordFts>() {
      // The same nullif rule applies: a rowid of 0 becomes NULL. search joins records.row_id to
      // this rowid, so an FTS row written under any other value never surfaces a record in search
      // results.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `record_fts` (`rowid`,`title`,`body`) VALUES (nullif(?, 0),?,?)"

      // body is written only to the full-text table. records has no body column, and none of the
      // queries in this class read body back. It is there for MATCH only.
      protected override fun bind(statement: SQLiteStatement, entity: RecordFts) {
        statement.bindLong(1, entity.rowId.toLong())
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.body)
      }
    }
    this.__insertAdapterOfAttachmentEntity = object : EntityInsertAdapter<AttachmentEntity>() {
      // REPLACE fires on the id primary key, and record_id ties each attachment to a records id
      // so that deleteAttachmentsOf can find it.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `attachments` (`id`,`record_id`,`attachment_uri`,`mime_type`,`sha256`,`byte_size`,`path`,`name`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AttachmentEntity) {
        // All attachment fields are non-null, so none has a bindNull branch.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.recordId)
        statement.bindText(3, entity.attachmentUri)
        statement.bindText(4, entity.mimeType)
        statement.bindText(5, entity.sha256)
        statement.bindLong(6, entity.byteSize)
        statement.bindText(7, entity.path)
        statement.bindText(8, entity.name)
      }
    }
  }

  /**
   * Runs as a write (not read-only) inside a transaction and returns the id that insertAndReturnId
   * reports for the new row.
   */
  public override suspend fun insertRecord(entity: RecordEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfRecordEntity.insertAndReturnId(_connection, entity)
    _result
  }

  /**
   * Commits on its own, so insertRecord and insertFts are two separate transactions. A record can
   * be found by search only after this call has completed.
   */
  public override suspend fun insertFts(fts: RecordFts): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRecordFts.insert(_connection, fts)
  }

  /**
   * Inserts the whole list in one adapter call inside a single transaction. An empty list writes
   * nothing.
   */
  public override suspend fun insertAttachments(list: List<AttachmentEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAttachmentEntity.insert(_connection, list)
  }

  /**
   * Looks up the row_id of a record, which is the key deleteFts needs. Call it before
   * deleteRecord, because once the record row is gone this returns null and the matching FTS row
   * can no longer be located.
   */
  public override suspend fun rowIdOf(id: String): Int? {
    // LIMIT 1 keeps only the first match. When nothing matches, step() returns false and the
    // result is null.
    val _sql: String = "SELECT row_id FROM records WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholders are numbered from 1, while result columns are read from 0.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _result: Int?
        if (_stmt.step()) {
          val _tmp: Int?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            // Read as Long and narrowed to Int, to match the Int rowId that the entities carry.
            _tmp = _stmt.getLong(0).toInt()
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding or stepping throws. Every
        // query below follows the same try/finally shape.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the full record for an id, or null when there is none. It runs read-only and outside a
   * transaction.
   */
  public override suspend fun getById(id: String): RecordEntity? {
    val _sql: String = "SELECT * FROM records WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Column positions are resolved by name from the SELECT * result, and
        // getColumnIndexOrThrow fails if any name is missing. The table must therefore hold all 21
        // columns read below, whatever their physical order.
        val _columnIndexOfRowId: Int = getColumnIndexOrThrow(_stmt, "row_id")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfCreatedEpoch: Int = getColumnIndexOrThrow(_stmt, "created_epoch")
        val _columnIndexOfMdUri: Int = getColumnIndexOrThrow(_stmt, "md_uri")
        val _columnIndexOfRelPath: Int = getColumnIndexOrThrow(_stmt, "rel_path")
        val _columnIndexOfPrivacy: Int = getColumnIndexOrThrow(_stmt, "privacy")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSourceRef: Int = getColumnIndexOrThrow(_stmt, "source_ref")
        val _columnIndexOfSourceRecordId: Int = getColumnIndexOrThrow(_stmt, "source_record_id")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "content_hash")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfPreview: Int = getColumnIndexOrThrow(_stmt, "preview")
        val _columnIndexOfBodyEmpty: Int = getColumnIndexOrThrow(_stmt, "body_empty")
        val _columnIndexOfAttachmentCount: Int = getColumnIndexOrThrow(_stmt, "attachment_count")
        val _columnIndexOfHashOk: Int = getColumnIndexOrThrow(_stmt, "hash_ok")
        val _result: RecordEntity?
        if (_stmt.step()) {
          val _tmpRowId: Int
          _tmpRowId = _stmt.getLong(_columnIndexOfRowId).toInt()
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpCreatedEpoch: Long
          _tmpCreatedEpoch = _stmt.getLong(_columnIndexOfCreatedEpoch)
          val _tmpMdUri: String
          _tmpMdUri = _stmt.getText(_columnIndexOfMdUri)
          val _tmpRelPath: String
          _tmpRelPath = _stmt.getText(_columnIndexOfRelPath)
          val _tmpPrivacy: String
          _tmpPrivacy = _stmt.getText(_columnIndexOfPrivacy)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSourceRef: String?
          if (_stmt.isNull(_columnIndexOfSourceRef)) {
            _tmpSourceRef = null
          } else {
            _tmpSourceRef = _stmt.getText(_columnIndexOfSourceRef)
          }
          val _tmpSourceRecordId: String?
          if (_stmt.isNull(_columnIndexOfSourceRecordId)) {
            _tmpSourceRecordId = null
          } else {
            _tmpSourceRecordId = _stmt.getText(_columnIndexOfSourceRecordId)
          }
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpPreview: String
          _tmpPreview = _stmt.getText(_columnIndexOfPreview)
          val _tmpBodyEmpty: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfBodyEmpty).toInt()
          // Any nonzero value reads as true: a stored 1 or 2 both give true, and only 0 gives
          // false.
          _tmpBodyEmpty = _tmp != 0
          val _tmpAttachmentCount: Int
          _tmpAttachmentCount = _stmt.getLong(_columnIndexOfAttachmentCount).toInt()
          val _tmpHashOk: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfHashOk).toInt()
          _tmpHashOk = _tmp_1 != 0
          // The constructor arguments are positional and follow RecordEntity's declared order.
          // Reordering or inserting a property there requires the same change here and in each of
          // the other four decoding blocks.
          _result = RecordEntity(_tmpRowId,_tmpId,_tmpTitle,_tmpKind,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt,_tmpCreatedEpoch,_tmpMdUri,_tmpRelPath,_tmpPrivacy,_tmpStatus,_tmpSourceRef,_tmpSourceRecordId,_tmpContentHash,_tmpCategory,_tmpTags,_tmpPreview,_tmpBodyEmpty,_tmpAttachmentCount,_tmpHashOk)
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
   * COUNT(*) always yields exactly one row, even on an empty table, where the value is 0. The else
   * branch supplies the same 0 in case no row comes back.
   */
  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM records"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the newest limit records by created_epoch, and emits again whenever records changes.
   * Rows with equal created_epoch come in no fixed order. A limit of 0 yields an empty list, and a
   * negative limit means no limit in SQLite.
   */
  public override fun observeRecent(limit: Int): Flow<List<RecordEntity>> {
    val _sql: String = "SELECT * FROM records ORDER BY created_epoch DESC LIMIT ?"
    // Only records is watched, so writes to record_fts or attachments never trigger a new emission
    // here.
    return createFlow(__db, false, arrayOf("records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfRowId: Int = getColumnIndexOrThrow(_stmt, "row_id")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfCreatedEpoch: Int = getColumnIndexOrThrow(_stmt, "created_epoch")
        val _columnIndexOfMdUri: Int = getColumnIndexOrThrow(_stmt, "md_uri")
        val _columnIndexOfRelPath: Int = getColumnIndexOrThrow(_stmt, "rel_path")
        val _columnIndexOfPrivacy: Int = getColumnIndexOrThrow(_stmt, "privacy")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSourceRef: Int = getColumnIndexOrThrow(_stmt, "source_ref")
        val _columnIndexOfSourceRecordId: Int = getColumnIndexOrThrow(_stmt, "source_record_id")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "content_hash")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfPreview: Int = getColumnIndexOrThrow(_stmt, "preview")
        val _columnIndexOfBodyEmpty: Int = getColumnIndexOrThrow(_stmt, "body_empty")
        val _columnIndexOfAttachmentCount: Int = getColumnIndexOrThrow(_stmt, "attachment_count")
        val _columnIndexOfHashOk: Int = getColumnIndexOrThrow(_stmt, "hash_ok")
        val _result: MutableList<RecordEntity> = mutableListOf()
        // step() returns false after the last row, which ends the loop. No matching rows gives an
        // empty list, never null.
        while (_stmt.step()) {
          val _item: RecordEntity
          val _tmpRowId: Int
          _tmpRowId = _stmt.getLong(_columnIndexOfRowId).toInt()
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpCreatedEpoch: Long
          _tmpCreatedEpoch = _stmt.getLong(_columnIndexOfCreatedEpoch)
          val _tmpMdUri: String
          _tmpMdUri = _stmt.getText(_columnIndexOfMdUri)
          val _tmpRelPath: String
          _tmpRelPath = _stmt.getText(_columnIndexOfRelPath)
          val _tmpPrivacy: String
          _tmpPrivacy = _stmt.getText(_columnIndexOfPrivacy)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSourceRef: String?
          if (_stmt.isNull(_columnIndexOfSourceRef)) {
            _tmpSourceRef = null
          } else {
            _tmpSourceRef = _stmt.getText(_columnIndexOfSourceRef)
          }
          val _tmpSourceRecordId: String?
          if (_stmt.isNull(_columnIndexOfSourceRecordId)) {
            _tmpSourceRecordId = null
          } else {
            _tmpSourceRecordId = _stmt.getText(_columnIndexOfSourceRecordId)
          }
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpPreview: String
          _tmpPreview = _stmt.getText(_columnIndexOfPreview)
          val _tmpBodyEmpty: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfBodyEmpty).toInt()
          _tmpBodyEmpty = _tmp != 0
          val _tmpAttachmentCount: Int
          _tmpAttachmentCount = _stmt.getLong(_columnIndexOfAttachmentCount).toInt()
          val _tmpHashOk: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfHashOk).toInt()
          _tmpHashOk = _tmp_1 != 0
          _item = RecordEntity(_tmpRowId,_tmpId,_tmpTitle,_tmpKind,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt,_tmpCreatedEpoch,_tmpMdUri,_tmpRelPath,_tmpPrivacy,_tmpStatus,_tmpSourceRef,_tmpSourceRecordId,_tmpContentHash,_tmpCategory,_tmpTags,_tmpPreview,_tmpBodyEmpty,_tmpAttachmentCount,_tmpHashOk)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query as count, but returned as a Flow that re-emits the total after every change to
   * records.
   */
  public override fun observeCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM records"
    return createFlow(__db, false, arrayOf("records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts records in the half-open range from ≤ created_epoch < to. With from 100 and to 200,
   * epochs 100 and 199 count and 200 does not, so adjacent ranges never count a record twice. If
   * to ≤ from, the count is 0.
   */
  public override fun observeCountBetween(from: Long, to: Long): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM records WHERE created_epoch >= ? AND created_epoch < ?"
    return createFlow(__db, false, arrayOf("records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, from)
        _argIndex = 2
        _stmt.bindLong(_argIndex, to)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts voice records with body_empty = 1 whose id appears in no other record's
   * source_record_id. Once a record pointing at such a voice record is inserted, that voice record
   * leaves the count and the Flow emits the lower number.
   */
  public override fun observeUnprocessedVoice(): Flow<Int> {
    val _sql: String = """
        |
        |        SELECT COUNT(*) FROM records AS r
        |        WHERE r.kind = 'voice' AND r.body_empty = 1
        |          AND NOT EXISTS (SELECT 1 FROM records AS a WHERE a.source_record_id = r.id)
        |        
        """.trimMargin()
    // Both the outer query and the correlated subquery read records, so watching that one table
    // covers every change that can alter the count.
    return createFlow(__db, false, arrayOf("records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Each filter is optional, and passing null switches it off. With all five null, this returns
   * the newest 2000 records. Results are always newest first and never more than 2000.
   */
  public override fun observeFiltered(
    kind: String?,
    category: String?,
    tagPattern: String?,
    fromEpoch: Long?,
    toEpoch: Long?,
  ): Flow<List<RecordEntity>> {
    // Every filter uses two placeholders, one for the IS NULL test and one for the comparison, so
    // each argument is bound twice. For example, kind = "voice" with everything else null
    // restricts rows by kind alone. tagPattern goes to LIKE as given, so any % or _ wildcard must
    // already be in the caller's string.
    val _sql: String = """
        |
        |        SELECT * FROM records
        |        WHERE (? IS NULL OR kind = ?)
        |          AND (? IS NULL OR category = ?)
        |          AND (? IS NULL OR tags LIKE ?)
        |          AND (? IS NULL OR created_epoch >= ?)
        |          AND (? IS NULL OR created_epoch < ?)
        |        ORDER BY created_epoch DESC
        |        LIMIT 2000
        |        
        """.trimMargin()
    // The filters are captured from this call, so the returned Flow keeps re-running with the same
    // values. A different filter set needs a fresh call.
    return createFlow(__db, false, arrayOf("records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholders 1 to 10 follow their order in the SQL: kind, kind, category, category,
        // tagPattern, tagPattern, fromEpoch, fromEpoch, toEpoch, toEpoch. Any edit to the WHERE
        // clause means renumbering these.
        var _argIndex: Int = 1
        if (kind == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, kind)
        }
        _argIndex = 2
        if (kind == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, kind)
        }
        _argIndex = 3
        if (category == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, category)
        }
        _argIndex = 4
        if (category == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, category)
        }
        _argIndex = 5
        if (tagPattern == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, tagPattern)
        }
        _argIndex = 6
        if (tagPattern == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, tagPattern)
        }
        _argIndex = 7
        // fromEpoch is inclusive and toEpoch is exclusive, the same as in observeCountBetween.
        if (fromEpoch == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, fromEpoch)
        }
        _argIndex = 8
        if (fromEpoch == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, fromEpoch)
        }
        _argIndex = 9
        if (toEpoch == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, toEpoch)
        }
        _argIndex = 10
        if (toEpoch == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, toEpoch)
        }
        // Columns are looked up by name after binding and before the first step, so the mapping
        // stays correct whatever order SELECT * returns them in.
        val _columnIndexOfRowId: Int = getColumnIndexOrThrow(_stmt, "row_id")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfCreatedEpoch: Int = getColumnIndexOrThrow(_stmt, "created_epoch")
        val _columnIndexOfMdUri: Int = getColumnIndexOrThrow(_stmt, "md_uri")
        val _columnIndexOfRelPath: Int = getColumnIndexOrThrow(_stmt, "rel_path")
        val _columnIndexOfPrivacy: Int = getColumnIndexOrThrow(_stmt, "privacy")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSourceRef: Int = getColumnIndexOrThrow(_stmt, "source_ref")
        val _columnIndexOfSourceRecordId: Int = getColumnIndexOrThrow(_stmt, "source_record_id")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "content_hash")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfPreview: Int = getColumnIndexOrThrow(_stmt, "preview")
        val _columnIndexOfBodyEmpty: Int = getColumnIndexOrThrow(_stmt, "body_empty")
        val _columnIndexOfAttachmentCount: Int = getColumnIndexOrThrow(_stmt, "attachment_count")
        val _columnIndexOfHashOk: Int = getColumnIndexOrThrow(_stmt, "hash_ok")
        val _result: MutableList<RecordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordEntity
          val _tmpRowId: Int
          _tmpRowId = _stmt.getLong(_columnIndexOfRowId).toInt()
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpCreatedEpoch: Long
          _tmpCreatedEpoch = _stmt.getLong(_columnIndexOfCreatedEpoch)
          val _tmpMdUri: String
          _tmpMdUri = _stmt.getText(_columnIndexOfMdUri)
          val _tmpRelPath: String
          _tmpRelPath = _stmt.getText(_columnIndexOfRelPath)
          val _tmpPrivacy: String
          _tmpPrivacy = _stmt.getText(_columnIndexOfPrivacy)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSourceRef: String?
          if (_stmt.isNull(_columnIndexOfSourceRef)) {
            _tmpSourceRef = null
          } else {
            _tmpSourceRef = _stmt.getText(_columnIndexOfSourceRef)
          }
          val _tmpSourceRecordId: String?
          if (_stmt.isNull(_columnIndexOfSourceRecordId)) {
            _tmpSourceRecordId = null
          } else {
            _tmpSourceRecordId = _stmt.getText(_columnIndexOfSourceRecordId)
          }
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpPreview: String
          _tmpPreview = _stmt.getText(_columnIndexOfPreview)
          val _tmpBodyEmpty: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfBodyEmpty).toInt()
          _tmpBodyEmpty = _tmp != 0
          val _tmpAttachmentCount: Int
          _tmpAttachmentCount = _stmt.getLong(_columnIndexOfAttachmentCount).toInt()
          val _tmpHashOk: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfHashOk).toInt()
          _tmpHashOk = _tmp_1 != 0
          _item = RecordEntity(_tmpRowId,_tmpId,_tmpTitle,_tmpKind,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt,_tmpCreatedEpoch,_tmpMdUri,_tmpRelPath,_tmpPrivacy,_tmpStatus,_tmpSourceRef,_tmpSourceRecordId,_tmpContentHash,_tmpCategory,_tmpTags,_tmpPreview,_tmpBodyEmpty,_tmpAttachmentCount,_tmpHashOk)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Full-text search. match is passed to the MATCH operator exactly as given, so its query syntax
   * is up to the caller. The same optional filters as in observeFiltered then narrow the hits,
   * which come newest first and capped at 500.
   */
  public override fun search(
    match: String,
    kind: String?,
    category: String?,
    tagPattern: String?,
    fromEpoch: Long?,
    toEpoch: Long?,
  ): Flow<List<RecordEntity>> {
    // The join keeps only records whose row_id equals an FTS rowid. A record without an FTS row is
    // never returned, and an FTS row whose record is gone yields nothing.
    val _sql: String = """
        |
        |        SELECT records.* FROM records
        |        JOIN record_fts ON records.row_id = record_fts.rowid
        |        WHERE record_fts MATCH ?
        |          AND (? IS NULL OR records.kind = ?)
        |          AND (? IS NULL OR records.category = ?)
        |          AND (? IS NULL OR records.tags LIKE ?)
        |          AND (? IS NULL OR records.created_epoch >= ?)
        |          AND (? IS NULL OR records.created_epoch < ?)
        |        ORDER BY records.created_epoch DESC
        |        LIMIT 500
        |        
        """.trimMargin()
    // Watches both tables, so inserting the FTS row after its record brings a new emission that
    // now includes that record.
    return createFlow(__db, false, arrayOf("records", "record_fts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // match takes placeholder 1, which shifts every filter one place right compared with
        // observeFiltered. kind is at 2 and 3, category at 4 and 5, tagPattern at 6 and 7,
        // fromEpoch at 8 and 9, and toEpoch at 10 and 11.
        var _argIndex: Int = 1
        // match is non-null and always bound, so this method never skips the MATCH clause.
        _stmt.bindText(_argIndex, match)
        _argIndex = 2
        if (kind == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, kind)
        }
        _argIndex = 3
        if (kind == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, kind)
        }
        _argIndex = 4
        if (category == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, category)
        }
        _argIndex = 5
        if (category == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, category)
        }
        _argIndex = 6
        if (tagPattern == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, tagPattern)
        }
        _argIndex = 7
        if (tagPattern == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, tagPattern)
        }
        _argIndex = 8
        if (fromEpoch == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, fromEpoch)
        }
        _argIndex = 9
        if (fromEpoch == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, fromEpoch)
        }
        _argIndex = 10
        if (toEpoch == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, toEpoch)
        }
        _argIndex = 11
        if (toEpoch == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, toEpoch)
        }
        // records.* returns only records columns, so a name such as title resolves to the records
        // column and not to record_fts's own title.
        val _columnIndexOfRowId: Int = getColumnIndexOrThrow(_stmt, "row_id")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfCreatedEpoch: Int = getColumnIndexOrThrow(_stmt, "created_epoch")
        val _columnIndexOfMdUri: Int = getColumnIndexOrThrow(_stmt, "md_uri")
        val _columnIndexOfRelPath: Int = getColumnIndexOrThrow(_stmt, "rel_path")
        val _columnIndexOfPrivacy: Int = getColumnIndexOrThrow(_stmt, "privacy")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSourceRef: Int = getColumnIndexOrThrow(_stmt, "source_ref")
        val _columnIndexOfSourceRecordId: Int = getColumnIndexOrThrow(_stmt, "source_record_id")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "content_hash")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfPreview: Int = getColumnIndexOrThrow(_stmt, "preview")
        val _columnIndexOfBodyEmpty: Int = getColumnIndexOrThrow(_stmt, "body_empty")
        val _columnIndexOfAttachmentCount: Int = getColumnIndexOrThrow(_stmt, "attachment_count")
        val _columnIndexOfHashOk: Int = getColumnIndexOrThrow(_stmt, "hash_ok")
        val _result: MutableList<RecordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordEntity
          val _tmpRowId: Int
          _tmpRowId = _stmt.getLong(_columnIndexOfRowId).toInt()
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpCreatedEpoch: Long
          _tmpCreatedEpoch = _stmt.getLong(_columnIndexOfCreatedEpoch)
          val _tmpMdUri: String
          _tmpMdUri = _stmt.getText(_columnIndexOfMdUri)
          val _tmpRelPath: String
          _tmpRelPath = _stmt.getText(_columnIndexOfRelPath)
          val _tmpPrivacy: String
          _tmpPrivacy = _stmt.getText(_columnIndexOfPrivacy)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSourceRef: String?
          if (_stmt.isNull(_columnIndexOfSourceRef)) {
            _tmpSourceRef = null
          } else {
            _tmpSourceRef = _stmt.getText(_columnIndexOfSourceRef)
          }
          val _tmpSourceRecordId: String?
          if (_stmt.isNull(_columnIndexOfSourceRecordId)) {
            _tmpSourceRecordId = null
          } else {
            _tmpSourceRecordId = _stmt.getText(_columnIndexOfSourceRecordId)
          }
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpPreview: String
          _tmpPreview = _stmt.getText(_columnIndexOfPreview)
          val _tmpBodyEmpty: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfBodyEmpty).toInt()
          _tmpBodyEmpty = _tmp != 0
          val _tmpAttachmentCount: Int
          _tmpAttachmentCount = _stmt.getLong(_columnIndexOfAttachmentCount).toInt()
          val _tmpHashOk: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfHashOk).toInt()
          _tmpHashOk = _tmp_1 != 0
          _item = RecordEntity(_tmpRowId,_tmpId,_tmpTitle,_tmpKind,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt,_tmpCreatedEpoch,_tmpMdUri,_tmpRelPath,_tmpPrivacy,_tmpStatus,_tmpSourceRef,_tmpSourceRecordId,_tmpContentHash,_tmpCategory,_tmpTags,_tmpPreview,_tmpBodyEmpty,_tmpAttachmentCount,_tmpHashOk)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the raw tags text of each record whose tags are not empty, one string per record.
   * Nothing here splits the strings or removes duplicates. The != '' test also drops NULL tags,
   * because a comparison with NULL is never true.
   */
  public override fun observeTagColumns(): Flow<List<String>> {
    val _sql: String = "SELECT tags FROM records WHERE tags != ''"
    return createFlow(__db, false, arrayOf("records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the records whose source_record_id equals id, newest first. An id that no record points
   * to gives an empty list, and the Flow re-emits whenever records changes.
   */
  public override fun observeDerived(id: String): Flow<List<RecordEntity>> {
    val _sql: String = "SELECT * FROM records WHERE source_record_id = ? ORDER BY created_epoch DESC"
    return createFlow(__db, false, arrayOf("records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfRowId: Int = getColumnIndexOrThrow(_stmt, "row_id")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfCreatedEpoch: Int = getColumnIndexOrThrow(_stmt, "created_epoch")
        val _columnIndexOfMdUri: Int = getColumnIndexOrThrow(_stmt, "md_uri")
        val _columnIndexOfRelPath: Int = getColumnIndexOrThrow(_stmt, "rel_path")
        val _columnIndexOfPrivacy: Int = getColumnIndexOrThrow(_stmt, "privacy")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSourceRef: Int = getColumnIndexOrThrow(_stmt, "source_ref")
        val _columnIndexOfSourceRecordId: Int = getColumnIndexOrThrow(_stmt, "source_record_id")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "content_hash")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfPreview: Int = getColumnIndexOrThrow(_stmt, "preview")
        val _columnIndexOfBodyEmpty: Int = getColumnIndexOrThrow(_stmt, "body_empty")
        val _columnIndexOfAttachmentCount: Int = getColumnIndexOrThrow(_stmt, "attachment_count")
        val _columnIndexOfHashOk: Int = getColumnIndexOrThrow(_stmt, "hash_ok")
        val _result: MutableList<RecordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordEntity
          val _tmpRowId: Int
          _tmpRowId = _stmt.getLong(_columnIndexOfRowId).toInt()
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpCreatedEpoch: Long
          _tmpCreatedEpoch = _stmt.getLong(_columnIndexOfCreatedEpoch)
          val _tmpMdUri: String
          _tmpMdUri = _stmt.getText(_columnIndexOfMdUri)
          val _tmpRelPath: String
          _tmpRelPath = _stmt.getText(_columnIndexOfRelPath)
          val _tmpPrivacy: String
          _tmpPrivacy = _stmt.getText(_columnIndexOfPrivacy)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSourceRef: String?
          if (_stmt.isNull(_columnIndexOfSourceRef)) {
            _tmpSourceRef = null
          } else {
            _tmpSourceRef = _stmt.getText(_columnIndexOfSourceRef)
          }
          val _tmpSourceRecordId: String?
          if (_stmt.isNull(_columnIndexOfSourceRecordId)) {
            _tmpSourceRecordId = null
          } else {
            _tmpSourceRecordId = _stmt.getText(_columnIndexOfSourceRecordId)
          }
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpPreview: String
          _tmpPreview = _stmt.getText(_columnIndexOfPreview)
          val _tmpBodyEmpty: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfBodyEmpty).toInt()
          _tmpBodyEmpty = _tmp != 0
          val _tmpAttachmentCount: Int
          _tmpAttachmentCount = _stmt.getLong(_columnIndexOfAttachmentCount).toInt()
          val _tmpHashOk: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfHashOk).toInt()
          _tmpHashOk = _tmp_1 != 0
          _item = RecordEntity(_tmpRowId,_tmpId,_tmpTitle,_tmpKind,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt,_tmpCreatedEpoch,_tmpMdUri,_tmpRelPath,_tmpPrivacy,_tmpStatus,_tmpSourceRef,_tmpSourceRecordId,_tmpContentHash,_tmpCategory,_tmpTags,_tmpPreview,_tmpBodyEmpty,_tmpAttachmentCount,_tmpHashOk)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every attachment row tied to id in one statement inside a write transaction. Finding
   * no matching rows is not an error.
   */
  public override suspend fun deleteAttachmentsOf(id: String): Unit {
    val _sql: String = "DELETE FROM attachments WHERE record_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // step() executes the DELETE. Nothing is read back, and the number of rows removed is not
        // returned to the caller.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the FTS row with this rowid. Pass the value from rowIdOf so that the row removed is
   * the one search joins to that record.
   */
  public override suspend fun deleteFts(rowId: Int): Unit {
    val _sql: String = "DELETE FROM record_fts WHERE rowid = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, rowId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The statement itself touches only records. The FTS row and the attachments are removed by
   * deleteFts and deleteAttachmentsOf, each committing separately. A full removal therefore
   * fetches rowIdOf first, then makes all three calls.
   */
  public override suspend fun deleteRecord(id: String): Unit {
    val _sql: String = "DELETE FROM records WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties records in one statement. Clearing everything also takes deleteAllFts and
   * deleteAllAttachments, and each of the three commits on its own.
   */
  public override suspend fun deleteAllRecords(): Unit {
    val _sql: String = "DELETE FROM records"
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
   * Empties the full-text table. Until records are re-indexed through insertFts, search returns
   * nothing.
   */
  public override suspend fun deleteAllFts(): Unit {
    val _sql: String = "DELETE FROM record_fts"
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
   * Empties attachments for every record at once, in one statement and one transaction.
   */
  public override suspend fun deleteAllAttachments(): Unit {
    val _sql: String = "DELETE FROM attachments"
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
   * Returns an empty list, since no column here needs a type converter: every field is bound and
   * read directly as text or as a long.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
