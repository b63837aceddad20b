package jp.pelveno.lifearchive.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * records テーブル。
 */
@Entity(tableName = "records")
data class RecordEntity(
    @PrimaryKey(autoGenerate = true) val rowId: Int = 0,
    val id: String,
    val title: String,
    val kind: String,
    val source: String,
    val createdAt: String,
    val updatedAt: String,
    val createdEpoch: Long,
    val mdUri: String,
    val relPath: String,
    val privacy: String,
    val status: String,
    val sourceRef: String?,
    val sourceRecordId: String?,
    val contentHash: String,
    val category: String,
    val tags: String,
    val preview: String,
    val bodyEmpty: Boolean,
    val attachmentCount: Int,
    val hashOk: Boolean,           // コンテンツ hash の整合チェック結果
)
