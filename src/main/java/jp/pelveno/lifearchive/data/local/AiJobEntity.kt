/*
 * Room row for the ai_jobs table, indexed on record_id so queries filtering by record avoid a
 * full table scan.
 */
package jp.pelveno.lifearchive.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * AI 処理の送信監査とやり直しのキャッシュとなる永続 job。
 */
@Entity(
    tableName = "ai_jobs",
    indices = [
        Index("record_id"),
    ],
)
/**
 * Times are stored as strings, and completedAt and resultUri may be null.
 */
data class AiJobEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "record_id")
    val recordId: String,
    val operation: String,
    val state: String,
    val provider: String,
    @ColumnInfo(name = "requested_at")
    val requestedAt: String,
    @ColumnInfo(name = "completed_at")
    val completedAt: String?,
    @ColumnInfo(name = "result_uri")
    val resultUri: String?,
    @ColumnInfo(name = "sent_chars")
    val sentChars: Int,
    @ColumnInfo(name = "sent_bytes")
    val sentBytes: Long,
    val masked: Boolean,
)
