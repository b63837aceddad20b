/*
 * Room row for the ai_job table, indexed on recordId and state so queries filtering by either
 * avoid a full table scan.
 */
package jp.pelveno.lifearchive.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * AI 処理の送信監査とやり直しのキャッシュとなる永続 job。
 */
@Entity(
    tableName = "ai_job",
    indices = [
        Index("recordId"),
        Index("state"),
    ],
)
/**
 * Times are stored as strings, and completedAt and resultUri may be null.
 */
data class AiJobEntity(
    @PrimaryKey val id: String,
    val recordId: String,
    val operation: String,
    val state: String,
    val provider: String,
    val requestedAt: String,
    val completedAt: String?,
    val resultUri: String?,
    val sentChars: Int,
    val sentBytes: Long,
    val masked: Boolean,
)
