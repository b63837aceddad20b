/*
 * Copies shared or picked content URIs into the draft import cache, producing one candidate per
 * URI and hashing each copy with SHA-256 so it can be matched against earlier imports. Both entry
 * points run on the IO dispatcher and stage URIs in list order through stageUri. That method reads
 * the name and size best-effort, rejects oversized or space-short files before copying, and
 * re-checks the size while streaming. Any failure becomes a failed candidate instead of an
 * exception; only coroutine cancellation escapes, after the partial file is removed.
 */
package jp.pelveno.lifearchive.data.importers

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.zip.ZipFile
import jp.pelveno.lifearchive.data.ai.AiService
import jp.pelveno.lifearchive.data.local.AppDatabase
import jp.pelveno.lifearchive.data.local.AuxDao
import jp.pelveno.lifearchive.data.local.ImportEntity
import jp.pelveno.lifearchive.data.repository.SyncLogger
import jp.pelveno.lifearchive.data.storage.DraftStore
import jp.pelveno.lifearchive.domain.model.Category
import jp.pelveno.lifearchive.domain.model.RecordKind
import jp.pelveno.lifearchive.domain.model.Sources
import jp.pelveno.lifearchive.domain.usecase.AttachmentLayout
import jp.pelveno.lifearchive.domain.usecase.AttachmentSource
import jp.pelveno.lifearchive.domain.usecase.NewAttachment
import jp.pelveno.lifearchive.domain.usecase.SaveRecordUseCase
import jp.pelveno.lifearchive.domain.usecase.SaveRequest
import jp.pelveno.lifearchive.util.Hashing
import jp.pelveno.lifearchive.util.LimitedInputStream
import jp.pelveno.lifearchive.util.TextDecoding
import jp.pelveno.lifearchive.util.Timestamps
import jp.pelveno.lifearchive.util.ZipLimitException
import jp.pelveno.lifearchive.util.ZipSafety
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileImporter(
    private val context: Context,
    private val drafts: DraftStore,
    private val db: AppDatabase,
    internal val saveRecord: SaveRecordUseCase,
    private val ai: AiService, // AI ジョブ結果の保存に使う
    internal val logger: SyncLogger,
) {

    companion object {
        // 取り込み 1 ファイルの上限バイト数（1 GiB）。
        const val MAX_IMPORT_BYTES = 1024L shl 20

        // 空き容量の安全マージン（64 MiB。ENOSPC の予防）
        private const val DISK_MARGIN_BYTES = 64L shl 20

        /**
         * ステージ段階で URI→ファイルに失敗したもの。
         *
         * stageUriFailed builds a candidate with type OTHER. It carries the name, MIME type, size,
         * referrer and the failure message.
         */
        private fun stageUriFailed(id: String, name: String, mime: String, size: Long, referrer: String?, msg: String) =
            Candidate(
                id, name, mime, size,
                CandidateType.OTHER, null, null, "",
                false, false, msg, referrer,
            )
    }

    /**
     * Fetched from the database on every access rather than held in a field.
     */
    private val aux: AuxDao
        get() = db.auxDao()

    /**
     * The payload's referrer is passed to every candidate, and a failing URI still yields a failed
     * candidate, so the result holds one entry per URI in input order.
     */
    suspend fun analyze(payload: SharedPayload): List<Candidate> = withContext(Dispatchers.IO) {
        payload.uris.map { stageUri(it, payload.referrer) }
    }

    suspend fun analyzeUris(uris: List<Uri>): List<Candidate> = withContext(Dispatchers.IO) {
        uris.map { stageUri(it, null) }
    }

    /**
     * The key is an import source key, "sha256:<hex>" as built in stageUri or "chatgpt:<id>:<time>"
     * for a conversation, and any positive count of finished imports marks it as a duplicate.
     */
    internal suspend fun isDuplicate(key: String): Boolean =
        aux.importDoneCount(key) > 0

    // 候補ステージング: URI をインポートキャッシュへコピーし SHA-256 を計算する（上限超過・空き不足・
    // 読み込み失敗は失敗候補として返す）。
    internal suspend fun stageUri(uri: Uri, referrer: String?): Candidate {
        val id = newId()
        var name = "ファイル"
        // -1 marks an unknown size, which passes the size limit check and skips the free-space
        // check.
        var size = -1L
        try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    if (!c.isNull(0)) name = c.getString(0)
                    if (!c.isNull(1)) size = c.getLong(1)
                }
            }
        } catch (e: Exception) {
            // ベストエフォート（失敗しても続行）
        }
        val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
        // For example, a reported size of 1 GiB plus one byte (1073741825) fails here before any
        // copy starts.
        if (size > MAX_IMPORT_BYTES) {
            return stageUriFailed(id, name, mime, size, referrer, "大きすぎるため取り込めません（上限 1024 MiB）")
        }
        // The generated id doubles as the cache file name, so each staging writes its own file.
        val dest = File(drafts.importCacheDir, id)
        try {
            // ENOSPC 予防: 事前に空き容量を検査（未知サイズ -1 はこの検査を飛ばし、書き込み中の
            // ENOSPC は後段の catch で失敗候補にする）
            if (size > 0 && drafts.importCacheDir.usableSpace < size + DISK_MARGIN_BYTES) {
                return stageUriFailed(id, name, mime, size, referrer, "端末の空き容量が不足しています")
            }
            val md = MessageDigest.getInstance("SHA-256")
            var copied = 0L
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(dest).use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val r = input.read(buf)
                        if (r < 0) break
                        copied += r
                        // 申告サイズを信じない二重チェック
                        if (copied > MAX_IMPORT_BYTES) {
                            throw IOException("大きすぎるため取り込めません")
                        }
                        md.update(buf, 0, r)
                        out.write(buf, 0, r)
                    }
                }
            } ?: return stageUriFailed(id, name, mime, size, referrer, "ファイルを開けません")
            val sha = Hashing.hex(md.digest())
            val type = classify(name, mime, dest)
            val duplicate = isDuplicate("sha256:$sha")
            // The stored size is the byte count from the copy, not the provider's reported size,
            // and the duplicate flag comes from the hash of the copied bytes. A duplicate starts
            // unselected, so it is skipped unless the user selects it again.
            return Candidate(
                id,
                name,
                mime,
                copied,
                type,
                null,
                dest.absolutePath,
                sha,
                duplicate,
                !duplicate,
                null,
                referrer,
            )
        } catch (e: CancellationException) {
            // The partial file is deleted before cancellation is rethrown, so the caller's
            // coroutine stops instead of receiving a failed candidate.
            dest.delete()
            throw e
        } catch (e: Exception) {
            // コピー途中のファイルを削除して失敗候補を返す
            dest.delete()
            // A message containing ENOSPC becomes the out-of-space text, and a null message gets
            // the generic read-failure text.
            val msg = e.message?.let {
                if (it.contains("ENOSPC")) "端末の空き容量が不足しています" else it
            } ?: "読み込みに失敗しました"
            return stageUriFailed(id, name, mime, size, referrer, msg)
        }
    }

    /*
     * Imports staged candidates into records. run takes each candidate in turn on the IO dispatcher,
     * reports its display name, and picks a route: shared text, plain or markdown files, or anything
     * else as one attachment-only record. Each route builds a SaveRequest for SaveRecordUseCase, then
     * calls markDone with the candidate's SHA-256 and adds to the Counts that run turns into an
     * ImportReport. Shared text tied to an AI job id goes to AiService instead and makes no new
     * record. classify maps a name, a MIME type and ZIP contents to a CandidateType.
     */

    /**
     * Holds the tally for one run. run creates one instance and passes it to every import route,
     * so their results add up to a single report.
     */
    internal class Counts {
        var saved = 0
        var duplicates = 0
        val failures = ArrayList<String>()
        val notes = ArrayList<String>()
    }

    /** 拡張子・MIME から取り込み種別を判定する（ZIP は中身に会話データがあるかで分ける）。 */
    private fun classify(name: String, mime: String, file: File): CandidateType {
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
    internal suspend fun markDone(key: String, type: String, hash: String) {
        aux.putImport(
            ImportEntity(
                sourceId = key, sourceType = type, contentHash = hash,
                importedAt = Timestamps.nowIso(), status = "done", error = null,
            ),
        )
    }

    /** 拡張子を除いた名前（空なら元の名前）を題名にする。 */
    internal fun baseTitle(name: String): String = name.substringBeforeLast('.', name).ifBlank { name }

    internal suspend fun importSharedText(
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
                source = Sources.SHARE,
                sourceRef = c.referrer,
                privacy = opts.privacy,
                category = Category.SHARED,
            ),
        )
        // markDone runs only after execute returns, so a failed save leaves no done entry.
        markDone("sha256:${c.sha256}", "text", c.sha256)
        counts.saved += 1
    }

    internal suspend fun importTextFile(
        c: Candidate, opts: ImportOptions, counts: Counts,
    ) {
        // A candidate with no staged path is skipped without counting a failure.
        val f = File(c.stagedPath ?: return)
        // 5 MiB を超えるものは本文に展開せず、原本の添付だけにする
        val body = if (f.length() <= ZipSafety.MAX_TEXT_BYTES) TextDecoding.decode(f.readBytes()) else ""
        saveRecord.execute(
            SaveRequest(
                null,
                title = baseTitle(c.displayName),
                body = body,
                tags = opts.tags,
                kind = RecordKind.IMPORT,
                source = Sources.IMPORT,
                sourceRef = "file:${c.displayName}",
                privacy = opts.privacy,
                category = Category.INBOX,
                newAttachments = listOf(
                    NewAttachment(AttachmentSource.LocalFile(f), c.displayName, c.mime),
                ),
            ),
        )
        // The size is checked again with the same limit, so the note matches the earlier decision
        // to leave the body empty.
        if (f.length() > ZipSafety.MAX_TEXT_BYTES) counts.notes += "${c.displayName}: 本文が大きいため原本のみ保存しました"
        markDone("sha256:${c.sha256}", "file", c.sha256)
        counts.saved += 1
    }

    internal suspend fun importSingle(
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
                source = Sources.IMPORT,
                sourceRef = "file:${c.displayName}",
                privacy = opts.privacy,
                category = category,
                newAttachments = listOf(
                    NewAttachment(AttachmentSource.LocalFile(f), c.displayName, c.mime),
                ),
            ),
        )
        markDone("sha256:${c.sha256}", "file", c.sha256)
        counts.saved += 1
    }


    /*
     * Imports a staged ChatGPT export ZIP by streaming every conversations entry in name order, one
     * conversation at a time. Blank conversations are counted as unreadable, and the rest are either
     * saved or counted as duplicates. The local tallies are added to the shared Counts at the end,
     * along with user-facing notes. After that, the ZIP itself is optionally kept, and the import is
     * marked done under its SHA-256.
     */

    internal suspend fun importChatGptZip(
        c: Candidate,
        opts: ImportOptions,
        counts: Counts,
        onProgress: (String) -> Unit,
    ) {
        // A candidate with no staged file is skipped without touching the counts or marking it
        // done.
        val path = c.stagedPath ?: return
        val staged = File(path)
        val saved = Ref.IntRef()
        val dup = Ref.IntRef()
        val broken = Ref.IntRef()
        ZipFile(staged).use { zip ->
            zip.entries().asSequence()
                .filter { !it.isDirectory && ChatGptZipImporter.isConversationsEntry(it.name) }
                .sortedWith(zipEntryNameComparator)
                .forEach { entry ->
                    zip.getInputStream(entry).use { ins ->
                        // 1 エントリあたり最大 2 GiB まで読む
                        val limited = LimitedInputStream(ins, ZipSafety.MAX_JSON_ENTRY_BYTES)
                        // Unreadable or empty conversations count as broken, and an already
                        // imported one is counted as a duplicate, not as a failure.
                        ChatGptZipImporter.streamConversations(limited) { raw ->
                            importChatGptConversation(raw, opts, broken, dup, saved, onProgress)
                        }
                    }
                }
        }
        counts.saved += saved.element
        counts.duplicates += dup.element
        if (broken.element > 0) counts.notes.add("${c.displayName}: 読み取れない／空の会話を ${broken.element} 件スキップしました")
        counts.notes.add("${c.displayName}: 会話 ${saved.element} 件を取り込み、重複 ${dup.element} 件をスキップ（画像・音声などの添付は取り込みません）")

        // ZIP 原本も保存する。
        if (opts.keepZipOriginal) {
            val title = "ChatGPT エクスポート ${baseTitle(c.displayName)}"
            val body = "会話 ${saved.element} 件を取り込みました。"
            saveZipOriginal(c, staged, opts, title, body)
        }
        // 取り込み完了を記録する。
        markDone("sha256:${c.sha256}", "zip", c.sha256)
    }

    /**
     * ZIP を展開し、安全なエントリを [ZipSafety] の上限の範囲で 1 件ずつ種別ごとに取り込む。
     * 名前が安全でないもの・上限を超えるものは飛ばし、SHA-256 が取り込み済みのものは重複として
     * 数えて飛ばす。[ImportOptions.keepZipOriginal] なら ZIP 原本も 1 件の記録として残す。
     */
    internal suspend fun importGenericZip(
        c: Candidate,
        opts: ImportOptions,
        counts: Counts,
        onProgress: (String) -> Unit,
    ) {
        val path = c.stagedPath ?: return
        val staged = File(path)
        val savedBefore = counts.saved
        var dup = 0
        var skipped = 0
        var total = 0L
        ZipFile(staged).use { zip ->
            val entries = zip.entries().asSequence()
                .filter { !it.isDirectory }
                .sortedWith(zipEntryNameComparator)
                .toList()
            entries.forEachIndexed { index, entry ->
                if (index >= ZipSafety.MAX_ENTRIES || !ZipSafety.isSafeName(entry.name)) {
                    skipped++
                    return@forEachIndexed
                }
                val name = ZipSafety.baseName(entry.name)
                onProgress("${c.displayName}: $name")
                // エントリは 1 件ずつキャッシュへ展開し、取り込み後に消す。
                val tmp = File(drafts.importCacheDir, newId())
                try {
                    val md = MessageDigest.getInstance("SHA-256")
                    val limit = minOf(ZipSafety.MAX_ENTRY_BYTES, ZipSafety.MAX_TOTAL_BYTES - total)
                    val size = zip.getInputStream(entry).use { ins ->
                        FileOutputStream(tmp).use { out -> ZipSafety.copyLimited(DigestInputStream(ins, md), out, limit) }
                    }
                    total += size
                    val sha = Hashing.hex(md.digest())
                    if (isDuplicate("sha256:$sha")) {
                        dup++
                        return@forEachIndexed
                    }
                    val mime = guessMime(ZipSafety.extension(name))
                    val candidate = Candidate(
                        newId(), name, mime, size, classify(name, mime, tmp),
                        null, tmp.absolutePath, sha, false, true, null, c.referrer,
                    )
                    when (candidate.type) {
                        CandidateType.MARKDOWN, CandidateType.PLAIN -> importTextFile(candidate, opts, counts)
                        CandidateType.AUDIO -> importSingle(
                            candidate, opts, counts, RecordKind.VOICE, Category.VOICE,
                            "音声: ${baseTitle(name)}",
                        )
                        else -> importSingle(
                            candidate, opts, counts, RecordKind.IMPORT, Category.INBOX,
                            baseTitle(name),
                        )
                    }
                } catch (e: ZipLimitException) {
                    skipped++
                } finally {
                    tmp.delete()
                }
            }
        }
        val saved = counts.saved - savedBefore
        counts.duplicates += dup
        if (skipped > 0) counts.notes.add("${c.displayName}: 名前が安全でない／大きすぎるファイルを $skipped 件スキップしました")
        counts.notes.add("${c.displayName}: ファイル $saved 件を取り込み、重複 $dup 件をスキップしました")

        // ZIP 原本も保存する。
        if (opts.keepZipOriginal) {
            saveZipOriginal(c, staged, opts, "ZIP ${baseTitle(c.displayName)}", "ファイル $saved 件を取り込みました。")
        }
        // 取り込み完了を記録する。
        markDone("sha256:${c.sha256}", "zip", c.sha256)
    }

    /*
     * Imports a file into the archive by saving it as a new inbox record through the save use case,
     * with the draft store supplying the import cache directory. saveZipOriginal wraps a whole ZIP as
     * one attachment, guessMime maps a lowercase extension to a MIME type, and cleanupCache prunes the
     * cache by age. Counts tallies saved, duplicate, failed and noted outcomes.
     */

    // ── private helpers ──────────────────────────────────────────────────────

    /** Saves the original ZIP as the single attachment of a new import record in the inbox. */
    private suspend fun saveZipOriginal(c: Candidate, file: File, opts: ImportOptions, title: String, summary: String) {
        // Tags and privacy come from the caller's options, but the category is always INBOX and
        // the MIME type is always ZIP, whatever the file holds.
        saveRecord.execute(
            SaveRequest(
                existing = null,
                source = Sources.IMPORT,
                sourceRef = "file:${c.displayName}",
                kind = RecordKind.IMPORT,
                title = title,
                body = summary,
                tags = opts.tags,
                privacy = opts.privacy,
                category = Category.INBOX,
                newAttachments = listOf(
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

    /** Fresh random UUID string. */
    internal fun newId(): String = UUID.randomUUID().toString()

    /**
     * The Nothing return type lets callers use this in expression position, such as a catch
     * branch, and the compiler treats the code after it as unreachable.
     */
    private fun rethrow(t: Throwable): Nothing {
        throw t
    }
}
