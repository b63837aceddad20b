package jp.pelveno.lifearchive.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * records テーブル。
 */
@Entity(
    tableName = "records",
    indices = [Index(value = ["id"], unique = true), Index("created_epoch"), Index("source_record_id")],
)
data class RecordEntity(
    @ColumnInfo(name = "row_id")
    @PrimaryKey(autoGenerate = true) val rowId: Int = 0,
    val id: String,
    val title: String,
    val kind: String,
    val source: String,
    @ColumnInfo(name = "created_at")
    val createdAt: String,
    @ColumnInfo(name = "updated_at")
    val updatedAt: String,
    @ColumnInfo(name = "created_epoch")
    val createdEpoch: Long,
    @ColumnInfo(name = "md_uri")
    val mdUri: String,
    @ColumnInfo(name = "rel_path")
    val relPath: String,
    val privacy: String,
    val status: String,
    @ColumnInfo(name = "source_ref")
    val sourceRef: String?,
    @ColumnInfo(name = "source_record_id")
    val sourceRecordId: String?,
    @ColumnInfo(name = "content_hash")
    val contentHash: String,
    val category: String,
    val tags: String,
    val preview: String,
    @ColumnInfo(name = "body_empty")
    val bodyEmpty: Boolean,
    @ColumnInfo(name = "attachment_count")
    val attachmentCount: Int,
    @ColumnInfo(name = "hash_ok")
    val hashOk: Boolean,           // コンテンツ hash の整合チェック結果
)
