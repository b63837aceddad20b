/*
 * Room row for one attachment, keyed by its own id and tied to its parent record through recordId.
 */
package jp.pelveno.lifearchive.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "attachments", indices = [Index("record_id"), Index("sha256")])
data class AttachmentEntity(
    @PrimaryKey
    val id: String,
    @ColumnInfo(name = "record_id")
    val recordId: String,
    @ColumnInfo(name = "attachment_uri")
    val attachmentUri: String,
    @ColumnInfo(name = "mime_type")
    val mimeType: String,
    val sha256: String,
    @ColumnInfo(name = "byte_size")
    val byteSize: Long,
    val path: String,
    val name: String
)
