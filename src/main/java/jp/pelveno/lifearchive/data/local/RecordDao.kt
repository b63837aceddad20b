/*
 * Room access for records, their attachments and the record_fts full-text table. search joins
 * records to record_fts by rowid, so each FTS row must carry the rowid of its record. Deletion
 * therefore needs rowIdOf before deleteRecord, because the lookup returns null once the record is
 * gone. The filter methods treat a null filter as no filter.
 */
package jp.pelveno.lifearchive.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RecordDao {
    /**
     * Returns the SQLite rowid of the written row, and REPLACE deletes any existing row with the
     * same id before inserting.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertRecord(entity: RecordEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertAttachments(list: List<AttachmentEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertFts(fts: RecordFts)

    @Query("SELECT rowId FROM records WHERE id = :id") suspend fun rowIdOf(id: String): Int?

    @Query("SELECT * FROM records WHERE id = :id") suspend fun getById(id: String): RecordEntity?

    @Query("SELECT COUNT(*) FROM records")
    suspend fun count(): Int

    @Query("SELECT COUNT(*) FROM records")
    fun observeCount(): Flow<Int>

    @Query("SELECT * FROM records ORDER BY `when` DESC, createdAt DESC LIMIT :limit")
    fun observeRecent(limit: Int): Flow<List<RecordEntity>>

    /**
     * 汎用検索（FTS検索＋各フィルタ）。
     * 空文字の場合はMATCH句を条件から外す。
     */
    @Query(
        """
        SELECT r.* FROM records r
        WHERE (:kind = '' OR r.kind = :kind)
          AND (:category = '' OR r.category = :category)
          AND (:tagPattern = '%%' OR r.tagsCsv LIKE :tagPattern)
          AND (:fromEpoch IS NULL OR CAST(r.`when` AS INTEGER) >= :fromEpoch)
          AND (:toEpoch IS NULL OR CAST(r.`when` AS INTEGER) < :toEpoch)
          AND (:match = '' OR r.rowid IN (SELECT rowid FROM records_fts WHERE records_fts MATCH :match))
        ORDER BY CAST(r.`when` AS INTEGER) DESC, r.createdAt DESC
        """
    )
    /**
     * The date range is half-open: with fromEpoch 1000 and toEpoch 2000, a when of 1000 matches
     * and 2000 does not. A non-empty match is run as an FTS MATCH expression and only narrows the
     * other filters.
     */
    fun search(
        match: String,
        kind: String?,
        category: String?,
        tagPattern: String?,
        fromEpoch: Long?,
        toEpoch: Long?
    ): Flow<List<RecordEntity>>

    /**
     * 一覧取得（検索なし・フィルタのみ）。
     */
    @Query(
        """
        SELECT * FROM records
        WHERE (:kind = '' OR kind = :kind)
          AND (:category = '' OR category = :category)
          AND (:tagPattern = '%%' OR tagsCsv LIKE :tagPattern)
          AND (:fromEpoch IS NULL OR CAST(`when` AS INTEGER) >= :fromEpoch)
          AND (:toEpoch IS NULL OR CAST(`when` AS INTEGER) < :toEpoch)
        ORDER BY CAST(`when` AS INTEGER) DESC, createdAt DESC
        """
    )
    /**
     * Uses the same filters and order as search but has no FTS condition, so it needs no match
     * string.
     */
    fun observeFiltered(
        kind: String?,
        category: String?,
        tagPattern: String?,
        fromEpoch: Long?,
        toEpoch: Long?
    ): Flow<List<RecordEntity>>

    /**
     * 派生生成物: 同一 sourceRecordId で自身を除いたレコード。
     */
    @Query("SELECT * FROM records WHERE sourceRecordId = :id AND id <> :id ORDER BY `when` DESC")
    fun observeDerived(id: String): Flow<List<RecordEntity>>

    /** タグ候補提供用: tagsCsv の全行を取得 */
    @Query("SELECT tagsCsv FROM records")
    fun observeTagColumns(): Flow<List<String>>

    /**
     * Removes the FTS row that search would join to the record with this rowid.
     */
    @Query("DELETE FROM records_fts WHERE rowid = :rowId") suspend fun deleteFts(rowId: Int)

    @Query("DELETE FROM attachments WHERE recordId = :id") suspend fun deleteAttachmentsOf(id: String)

    @Query("DELETE FROM records WHERE id = :id") suspend fun deleteRecord(id: String)

    @Query("DELETE FROM records") suspend fun deleteAllRecords()

    @Query("DELETE FROM attachments") suspend fun deleteAllAttachments()

    /**
     * Each bulk delete runs as its own statement, so clearing records alone leaves attachment and
     * FTS rows behind.
     */
    @Query("DELETE FROM records_fts") suspend fun deleteAllFts()

    @Query(
        "SELECT COUNT(*) FROM records WHERE `when` IS NOT NULL AND CAST(`when` AS INTEGER) >= :from AND CAST(`when` AS INTEGER) < :to"
    )
    /**
     * Counts with the same half-open rule as search, and rows whose when is NULL are never
     * counted.
     */
    fun observeCountBetween(from: Long, to: Long): Flow<Int>

    /**
     * 未処理の voice_memo 件数。
     */
    @Query("SELECT COUNT(*) FROM records WHERE kind = 'voice_memo' AND memoStatus <> 'processed'")
    fun observeUnprocessedVoice(): Flow<Int>
}
