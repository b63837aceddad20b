/*
 * Writes archive records into the Room index as a record row, a full-text row sharing its rowid,
 * and attachment rows. Each public method opens one transaction and delegates to upsertInternal or
 * to DAO deletes, so a failure rolls back all three tables together. upsertInternal looks up the
 * existing rowid, writes the record, writes the FTS row under the returned rowid, and then
 * replaces the attachments.
 */
package jp.pelveno.lifearchive.data.repository

import androidx.room.withTransaction
import jp.pelveno.lifearchive.data.local.AppDatabase
import jp.pelveno.lifearchive.data.local.AttachmentEntity
import jp.pelveno.lifearchive.data.local.RecordEntity
import jp.pelveno.lifearchive.data.local.RecordFts
import jp.pelveno.lifearchive.domain.model.ArchiveRecord
import jp.pelveno.lifearchive.util.SearchText
import jp.pelveno.lifearchive.util.Timestamps

/**
 * Maintains the database index (records, full-text rows and attachments) for archive records.
 * Every write goes through [withTransaction] to keep the index consistent.
 */
class RecordIndexer(private val db: AppDatabase) {

    /** Index or update [record], keeping the FTS row in sync with the supplied [ArchiveRecord]. */
    suspend fun upsert(record: ArchiveRecord) = db.withTransaction {
        upsertInternal(record)
    }

    /** Index many records in a single transaction. */
    suspend fun upsertAll(records: List<ArchiveRecord>) = db.withTransaction {
        // A failure on any record rolls back every record in the list, and an empty list writes
        // nothing.
        records.forEach { upsertInternal(it) }
    }

    /** Remove a record, its FTS row and attachments from the index. */
    suspend fun remove(id: String): Unit = db.withTransaction {
        val dao = db.recordDao()
        // The rowid is looked up before the record row is deleted, because afterwards it can no
        // longer be found. A missing record skips the FTS delete.
        dao.rowIdOf(id)?.let { dao.deleteFts(it) }
        dao.deleteRecord(id)
        dao.deleteAttachmentsOf(id)
    }

    /** Wipe the whole index. */
    suspend fun clearAll(): Unit = db.withTransaction {
        val dao = db.recordDao()
        dao.deleteAllFts()
        dao.deleteAllRecords()
        dao.deleteAllAttachments()
    }

    private suspend fun upsertInternal(record: ArchiveRecord) {
        val dao = db.recordDao()
        // Passing the existing rowid keeps the record and its FTS row on the same key across
        // updates, and a new record passes 0. The returned Long is narrowed to Int.
        val rowId = dao.insertRecord(toEntity(record, dao.rowIdOf(record.id) ?: 0)).toInt()
        // Tags are folded into the indexed body, so body "walk" with tags [park, dog] indexes
        // "walk park dog".
        val searchableBody = buildString {
            append(record.body)
            append(' ')
            append(record.tags.joinToString(" "))
        }
        dao.insertFts(
            RecordFts(
                rowId = rowId,
                title = SearchText.indexText(record.title),
                body = SearchText.indexText(searchableBody),
            ),
        )
        // Existing attachments are cleared first so that ones dropped from the record do not
        // remain.
        dao.deleteAttachmentsOf(record.id)
        if (record.attachments.isNotEmpty()) {
            dao.insertAttachments(
                record.attachments.map { attachment ->
                    AttachmentEntity(
                        id = "${record.id}:${attachment.path}",
                        recordId = record.id,
                        path = attachment.path,
                        mimeType = attachment.mime,
                        sha256 = attachment.sha256,
                        byteSize = attachment.size,
                        attachmentUri = attachment.path,
                        name = attachment.name,
                    )
                },
            )
        }
    }

    companion object {
        /**
         * Flattens a record into its row. Tags [a, b] become "|a|b|" and no tags become an empty
         * string. The snippet collapses whitespace runs to single spaces and keeps the first 140
         * characters. A missing category maps to "other", and hashOk is the negation of
         * externallyModified.
         */
        fun toEntity(r: ArchiveRecord, rowId: Int): RecordEntity {
            return RecordEntity(
                rowId = rowId,
                id = r.id,
                title = r.title,
                kind = r.kind.key,
                source = r.source,
                createdAt = r.createdAt,
                updatedAt = r.updatedAt,
                createdEpoch = Timestamps.epochMillis(r.createdAt),
                mdUri = r.mdUri,
                relPath = r.relPath,
                privacy = r.privacy.key,
                status = r.status,
                sourceRef = r.sourceRef,
                sourceRecordId = r.sourceRecordId,
                contentHash = r.contentSha256,
                category = r.category?.key ?: "other",
                tags = if (r.tags.isEmpty()) "" else "|" + r.tags.joinToString("|") + "|",
                preview = r.body.replace(Regex("\\s+"), " ").trim().take(140),
                bodyEmpty = r.body.isBlank(),
                attachmentCount = r.attachments.size,
                hashOk = !r.externallyModified,
            )
        }
    }
}
