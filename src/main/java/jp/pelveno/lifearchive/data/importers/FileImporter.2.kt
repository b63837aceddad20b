/*
 * Imports staged candidates into records. run takes each candidate in turn on the IO dispatcher,
 * reports its display name, and picks a route: shared text, plain or markdown files, or anything
 * else as one attachment-only record. Each route builds a SaveRequest for SaveRecordUseCase, then
 * calls markDone with the candidate's SHA-256 and adds to the Counts that run turns into an
 * ImportReport. Shared text tied to an AI job id goes to AiService instead and makes no new
 * record. classify maps a name, a MIME type and ZIP contents to a CandidateType.
 */
package jp.pelveno.lifearchive.data.importers

import java.io.File
import jp.pelveno.lifearchive.data.ai.AiService
import jp.pelveno.lifearchive.data.local.ImportEntity
import jp.pelveno.lifearchive.domain.model.Category
import jp.pelveno.lifearchive.domain.model.RecordKind
import jp.pelveno.lifearchive.domain.usecase.AttachmentLayout
import jp.pelveno.lifearchive.domain.usecase.AttachmentSource
import jp.pelveno.lifearchive.domain.usecase.NewAttachment
import jp.pelveno.lifearchive.domain.usecase.SaveRecordUseCase
import jp.pelveno.lifearchive.domain.usecase.SaveRequest
import jp.pelveno.lifearchive.util.TextDecoding
import jp.pelveno.lifearchive.util.Timestamps
import jp.pelveno.lifearchive.util.ZipSafety
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileImporter(
    private val saveRecord: SaveRecordUseCase,
    private val ai: AiService, // AI ジョブ結果の保存に使う
) {

    /**
     * Holds the tally for one run. run creates one instance and passes it to every import route,
     * so their results add up to a single report.
     */
    private class Counts {
        var saved = 0
        var duplicates = 0
        val failures = ArrayList<String>()
        val notes = ArrayList<String>()
    }

    /** 拡張子・MIME から取り込み種別を判定する（ZIP は中身に会話データがあるかで分ける）。 */
    private fun classify(name: String, mime: String?, file: File): CandidateType {
        val ext = ZipSafety.extension(name)
        // A ZIP is recognised by its extension or by either ZIP MIME type, and then opened. For
        // example, an archive with a non-directory conversations entry becomes CHATGPT_ZIP, and
        // one without such an entry becomes ZIP.
        if (ext == "zip" || mime == "application/zip" || mime == "application/x-zip-compressed") {
            return try {
                ZipFile(file).use { zip ->
                    val hasConversations = zip.entries().asSequence().any {
                        !it.isDirectory && ChatGptZipImporter.isConversationsEntry(it.name)
                    }
                    if (hasConversations) CandidateType.CHATGPT_ZIP else CandidateType.ZIP
                }
            } catch (e: Exception) {
                // An unreadable or corrupt archive does not raise an error here; it falls back to
                // OTHER.
                CandidateType.OTHER
            }
        }
        // Order matters here: the md and txt checks come before the audio and image checks. So a
        // .txt file with an unusual MIME type still counts as PLAIN.
        return when {
            ext == "md" || ext == "markdown" -> CandidateType.MARKDOWN
            ext == "txt" || mime == "text/plain" -> CandidateType.PLAIN
            AttachmentLayout.isAudio(mime, name) -> CandidateType.AUDIO
            AttachmentLayout.isImage(mime, name) -> CandidateType.IMAGE
            else -> CandidateType.OTHER
        }
    }

    /**
     * Candidates are handled in list order, and onProgress runs before each one. No step catches
     * exceptions here, so any thrown error ends the run before a report is built.
     */
    suspend fun run(
        candidates: List<Candidate>, opts: ImportOptions, onProgress: (String) -> Unit,
    ): ImportReport = withContext(Dispatchers.IO) {
        val counts = Counts()
        for (c in candidates) {
            onProgress(c.displayName)
            // Text already on the candidate takes priority over its type, so shared text never
            // reads a staged file. Only PLAIN and MARKDOWN get a decoded body; every other type
            // goes to importSingle with the IMPORT kind and the INBOX category.
            when {
                c.text != null -> importSharedText(c, opts, counts)
                c.type == CandidateType.PLAIN || c.type == CandidateType.MARKDOWN ->
                    importTextFile(c, opts, counts)
                else -> importSingle(c, opts, counts, RecordKind.IMPORT, Category.INBOX, baseTitle(c.displayName))
            }
        }
        ImportReport(counts.saved, counts.duplicates, counts.failures, counts.notes)
    }

    /**
     * Stores the source as imported with status done, no error message and the current time. Every
     * successful route calls it after its save.
     */
    private suspend fun markDone(key: String, type: String, hash: String?) {
        aux.putImport(
            ImportEntity(
                sourceKey = key, sourceType = type, sha256 = hash,
                importedAt = Timestamps.nowIso(), status = "done", errorMessage = null,
            ),
        )
    }

    /** 拡張子を除いた名前（空なら元の名前）を題名にする。 */
    private fun baseTitle(name: String): String = name.substringBeforeLast('.', name).ifBlank { name }

    private suspend fun importSharedText(
        c: Candidate, opts: ImportOptions, counts: Counts,
    ) {
        // Returns quietly when there is no text, and nothing is counted.
        val text = c.text ?: return
        // AI ジョブの結果テキストなら、元記録へ保存する（新規記録を作らない）。
        opts.linkAiJobId?.let { jobId ->
            ai.saveResultForJob(jobId, text)
            // The job result counts as saved. The early return skips both the new record and
            // markDone.
            counts.saved += 1
            return
        }
        // The title falls back in order: a non-blank subject, then the first non-blank line cut to
        // 40 characters, then the fixed label. For example, text "\n  \nHello world" with no
        // subject gives the title "Hello world".
        val firstLine = text.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty()
        val title = (c.subject?.takeIf { it.isNotBlank() }
            ?: firstLine.take(40).ifBlank { "共有テキスト" })
        saveRecord.execute(
            SaveRequest(
                null,
                title = title,
                body = text,
                tags = opts.tags,
                kind = RecordKind.SHARED,
                origin = "share",
                sourceUrl = c.referrer,
                privacy = opts.privacy,
                category = Category.SHARED,
            ),
        )
        // markDone runs only after execute returns, so a failed save leaves no done entry.
        markDone("sha256:${c.sha256}", "text", c.sha256)
        counts.saved += 1
    }

    private suspend fun importTextFile(
        c: Candidate, opts: ImportOptions, counts: Counts,
    ) {
        // A candidate with no staged path is skipped without counting a failure.
        val f = File(c.stagedPath ?: return)
        // 5 MiB を超えるものは本文に展開せず、原本の添付だけにする
        val body = if (f.length() <= 5_242_880L) TextDecoding.decode(f.readBytes()) else ""
        saveRecord.execute(
            SaveRequest(
                null,
                title = baseTitle(c.displayName),
                body = body,
                tags = opts.tags,
                kind = RecordKind.IMPORT,
                origin = "import",
                sourceUrl = "file:${c.displayName}",
                privacy = opts.privacy,
                category = Category.INBOX,
                pendingAttachments = listOf(
                    NewAttachment(AttachmentSource.LocalFile(f), c.displayName, c.mime),
                ),
            ),
        )
        // The size is checked again with the same limit, so the note matches the earlier decision
        // to leave the body empty.
        if (f.length() > 5_242_880L) counts.notes += "${c.displayName}: 本文が大きいため原本のみ保存しました"
        markDone("sha256:${c.sha256}", "file", c.sha256)
        counts.saved += 1
    }

    private suspend fun importSingle(
        c: Candidate, opts: ImportOptions, counts: Counts,
        kind: RecordKind, category: Category, title: String,
    ) {
        // The record has an empty body, and the staged file is its only pending attachment.
        val f = File(c.stagedPath ?: return)
        saveRecord.execute(
            SaveRequest(
                null,
                title = title,
                body = "",
                tags = opts.tags,
                kind = kind,
                origin = "import",
                sourceUrl = "file:${c.displayName}",
                privacy = opts.privacy,
                category = category,
                pendingAttachments = listOf(
                    NewAttachment(AttachmentSource.LocalFile(f), c.displayName, c.mime),
                ),
            ),
        )
        markDone("sha256:${c.sha256}", "file", c.sha256)
        counts.saved += 1
    }

    /**
     * stageUriFailed builds a candidate with type OTHER. It carries the name, MIME type, size,
     * referrer and the failure message.
     */
    companion object {
        /** ステージ段階で URI→ファイルに失敗したもの。 */
        private fun stageUriFailed(id: String, name: String, mime: String?, size: Long, referrer: String?, msg: String) =
            Candidate(
                id, name, mime, size,
                CandidateType.OTHER, null, null, "",
                false, false, msg, referrer,
            )
    }
}
