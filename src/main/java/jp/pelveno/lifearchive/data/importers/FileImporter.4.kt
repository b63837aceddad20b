/*
 * Imports a file into the archive by saving it as a new inbox record through the save use case,
 * with the draft store supplying the import cache directory. saveZipOriginal wraps a whole ZIP as
 * one attachment, guessMime maps a lowercase extension to a MIME type, and cleanupCache prunes the
 * cache by age. Counts tallies saved, duplicate, failed and noted outcomes.
 */
package jp.pelveno.lifearchive.data.importers

import java.io.File
import java.util.UUID
import jp.pelveno.lifearchive.data.storage.DraftStore
import jp.pelveno.lifearchive.domain.model.Category
import jp.pelveno.lifearchive.domain.model.RecordKind
import jp.pelveno.lifearchive.domain.usecase.AttachmentSource
import jp.pelveno.lifearchive.domain.usecase.NewAttachment
import jp.pelveno.lifearchive.domain.usecase.SaveRecordUseCase
import jp.pelveno.lifearchive.domain.usecase.SaveRequest

class FileImporter(
    private val drafts: DraftStore,
    private val saveRecord: SaveRecordUseCase,
) {

    // ── private helpers ──────────────────────────────────────────────────────

    /** Saves the original ZIP as the single attachment of a new import record in the inbox. */
    private suspend fun saveZipOriginal(c: Candidate, file: File, opts: ImportOptions, title: String, summary: String) {
        // Tags and privacy come from the caller's options, but the category is always INBOX and
        // the MIME type is always ZIP, whatever the file holds.
        saveRecord.execute(
            SaveRequest(
                id = null,
                source = "import",
                sourceRef = "file:${c.displayName}",
                kind = RecordKind.IMPORT,
                title = title,
                summary = summary,
                tags = opts.tags,
                privacy = opts.privacy,
                category = Category.INBOX,
                attachments = listOf(
                    NewAttachment(
                        source = AttachmentSource.LocalFile(file),
                        displayName = c.displayName,
                        mime = "application/zip",
                    ),
                ),
            )
        )
    }

    /** Best-effort MIME from a file extension (lowercase). */
    private fun guessMime(ext: String): String = when (ext) {
        "md", "markdown" -> "text/markdown"
        "txt" -> "text/plain"
        "gif" -> "image/gif"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "webp" -> "image/webp"
        "m4a" -> "audio/mp4"
        "aac" -> "audio/aac"
        "mp3" -> "audio/mpeg"
        "wav" -> "audio/wav"
        "ogg", "opus", "oga" -> "audio/ogg"
        else -> "application/octet-stream"
    }

    /**
     * Delete stale files from the import cache directory.
     * Files older than 24 hours are deleted.
     */
    fun cleanupCache() {
        // 24 * 60 * 60 gives 86,400 as Int, and multiplying by 1000L makes it 86,400,000 ms as a
        // Long, so a file last modified 25 hours ago falls before the cutoff and is removed.
        val cutoff = System.currentTimeMillis() - 24 * 60 * 60 * 1000L
        // listFiles returns null when the directory is missing or unreadable, so nothing runs
        // then; failed deletes are ignored, and a non-empty subdirectory stays.
        drafts.importCacheDir.listFiles()?.forEach { f ->
            if (f.lastModified() < cutoff) f.delete()
        }
    }

    companion object

    /** Mutable tally of import outcomes. */
    private class Counts {
        var saved = 0
        var duplicates = 0
        val failures = ArrayList<String>()
        val notes = ArrayList<String>()
    }

    /** Fresh random UUID string. */
    private fun newId(): String = UUID.randomUUID().toString()

    /**
     * The Nothing return type lets callers use this in expression position, such as a catch
     * branch, and the compiler treats the code after it as unreachable.
     */
    private fun rethrow(t: Throwable): Nothing {
        throw t
    }
}
