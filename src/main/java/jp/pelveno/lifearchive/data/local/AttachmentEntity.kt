/*
 * Room row for one attachment, keyed by its own id and tied to its parent record through recordId.
 */
package jp.pelveno.lifearchive.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "attachments")
data class AttachmentEntity(
    @PrimaryKey
    val id: String,
    val recordId: String,
    val attachmentUri: String,
    val mimeType: String,
    val sha256: String,
    val byteSize: Long,
    val path: String,
    val name: String
)
