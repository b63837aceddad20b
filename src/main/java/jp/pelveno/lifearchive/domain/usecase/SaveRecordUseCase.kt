/*
 * Saves an archive record into a user-chosen document tree in two phases. First, each new
 * attachment is copied into a per-record staging directory and hashed, and a JSON save plan is
 * written to a journal before the tree is touched. performPlan then carries out that plan: it
 * copies and verifies every attachment before it writes the markdown, reads the markdown back, and
 * keeps earlier text as history. execute and recoverPending share one mutex, and the journal is
 * deleted only after the plan completes, so any failure after journaling leaves the journal behind
 * for recoverPending to replay.
 */
package jp.pelveno.lifearchive.domain.usecase

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import jp.pelveno.lifearchive.data.repository.RecordIndexer
import jp.pelveno.lifearchive.data.repository.SyncLogger
import jp.pelveno.lifearchive.data.storage.DraftStore
import jp.pelveno.lifearchive.data.storage.LocalSettings
import jp.pelveno.lifearchive.data.storage.MarkdownStore
import jp.pelveno.lifearchive.data.storage.SafDocumentStore
import jp.pelveno.lifearchive.domain.model.ArchiveRecord
import jp.pelveno.lifearchive.domain.model.AttachmentRef
import jp.pelveno.lifearchive.util.Hashing
import jp.pelveno.lifearchive.util.Timestamps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 記録の保存。
 * 添付を一時領域へ複製し、配置計画をジャーナルに保存してから記録フォルダへ出力する。
 * 添付は書き込み後に SHA-256 とサイズを照合し、MD は読み戻して検証する。
 * 上書きされる旧 MD は _meta/history/<記録ID> に退避し、直近 [MAX_HISTORY] 件を保持する。
 *
 * 中断した保存は [recoverPending] で再開する。
 */
class SaveRecordUseCase(
    private val context: Context,
    private val settings: LocalSettings,
    private val saf: SafDocumentStore,
    private val drafts: DraftStore,
    private val indexer: RecordIndexer,
    private val logger: SyncLogger,
) {
    /**
     * Serializes execute and recoverPending so that two plans never write to the tree or the
     * journals at the same time.
     */
    private val mutex = Mutex()

    suspend fun execute(req: SaveRequest): ArchiveRecord = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Checked before any staging, so a missing or revoked folder fails as a plain
            // AppException with nothing journaled.
            val treeUri = requireTree()
            val existing = req.existing

            // An internal record keeps its id. An external or new record gets the preset id or a
            // fresh UUID, which is why the external index row is removed later.
            val id = if (existing != null && !existing.isExternal) existing.id
            else req.presetId ?: UUID.randomUUID().toString()
            val now = Timestamps.now()
            // Creation time prefers the existing record, then the request, then now. If the stored
            // string does not parse, now drives the file naming and the folder year.
            val createdAt = existing?.createdAt ?: req.createdAt ?: Timestamps.format(now)
            val createdTime = Timestamps.parse(createdAt) ?: now

            // The title is collapsed to one line, and an empty result becomes "無題".
            val title = MarkdownStore.singleLine(req.title).ifEmpty { "無題" }

            // ジャーナル保存後の失敗は PendingSaveException として扱う
            var journaled = false
            try {
                // 添付を一時領域へ複製
                val stagingDir = drafts.stagingDir(id)
                // The attachment bucket numbering continues after the existing attachments: with 2
                // existing and 3 new, the buckets are 3, 4 and 5.
                val planned = mutableListOf<PlannedAttachment>()
                val existingCount = existing?.attachments?.size ?: 0
                for ((index, na) in req.newAttachments.withIndex()) {
                    val staged = stageOne(stagingDir, index, na)
                    val dirParts = AttachmentLayout.dirParts(na.mime, na.displayName)
                    val ext = AttachmentLayout.extFor(na.mime, na.displayName)
                    val bucket = existingCount + index + 1
                    val fileName =
                        "${Timestamps.compactStamp(createdTime)}_${id.replace("-", "").take(8)}_$bucket.$ext"
                    val relPath = (dirParts + fileName).joinToString("/")
                    planned += PlannedAttachment(
                        stagedPath = staged.file.absolutePath,
                        dirParts = dirParts,
                        fileName = fileName,
                        ref = AttachmentRef(
                            path = relPath,
                            name = na.displayName,
                            mime = na.mime,
                            sha256 = staged.sha,
                            size = staged.size,
                        ),
                    )
                }

                // MD 出力先の決定（編集時は元の場所、新規はカテゴリと日付）
                val (mdDirParts, mdFileName, existingMdUri) = if (existing != null && existing.relPath.isNotEmpty()) {
                    // Editing reuses the stored path: "a/b/x.md" gives the folders [a, b] and the
                    // name x.md. An empty mdUri becomes null so that performPlan looks the file up
                    // by name.
                    val parts = existing.relPath.split('/')
                    Triple(parts.dropLast(1), parts.last(), existing.mdUri.ifEmpty { null })
                } else {
                    Triple(req.category.dirParts(createdTime.year), MarkdownStore.fileName(createdTime, id), null)
                }

                // Tags are trimmed, empty ones are dropped, and duplicates are removed keeping the
                // first occurrence.
                val tags = req.tags.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
                val allAttachments = (existing?.attachments ?: emptyList()) + planned.map { it.ref }
                // relPath stays empty here because the returned record is parsed from the rendered
                // markdown, with its real path, inside performPlan.
                val preliminary = ArchiveRecord(
                    id = id,
                    title = title,
                    body = req.body,
                    createdAt = createdAt,
                    updatedAt = Timestamps.format(now),
                    kind = req.kind,
                    source = req.source,
                    sourceRef = req.sourceRef,
                    sourceRecordId = req.sourceRecordId,
                    tags = tags,
                    privacy = req.privacy,
                    status = req.status,
                    attachments = allAttachments,
                    contentSha256 = Hashing.sha256Hex(req.body),
                    relPath = "",
                    extraFrontMatter = existing?.extraFrontMatter ?: emptyList(),
                )
                // The plan carries everything performPlan needs, including the rendered markdown,
                // so a resume from the journal depends on neither the request nor the draft.
                val plan = SavePlan(
                    recordId = id,
                    mdDirParts = mdDirParts,
                    mdFileName = mdFileName,
                    existingMdUri = existingMdUri,
                    markdown = MarkdownStore.render(preliminary),
                    attachments = planned,
                    replacesId = existing?.id?.takeIf { existing.isExternal },
                )
                // 出力前に計画をジャーナルへ保存
                drafts.saveJournal(id, plan.toJson())
                // From here on, any failure leaves the journal and the staging files in place, and
                // this flag turns the error into PendingSaveException.
                journaled = true
                // ジャーナル保存後に編集中の下書きを削除
                req.draftKey?.let { drafts.deleteEditing(it) }
                // 出力
                val finalRecord = performPlan(treeUri, plan)
                // 索引更新の失敗は保存済みなので例外にせず記録だけ残す
                try {
                    // 外部レコードは新しいIDで保存したので元の索引行を除去する
                    if (existing?.isExternal == true) {
                        // existing.id is the external record's original id, which differs from the
                        // id used for the saved copy.
                        indexer.remove(existing.id)
                    }
                    indexer.upsert(finalRecord)
                } catch (e: Exception) {
                    logger.log("index", "error", "索引更新に失敗（再索引で復旧可能）: ${e.javaClass.simpleName}")
                }
                // 後始末
                drafts.deleteJournal(id)
                // If either cleanup call throws, journaled is already true, so the save is
                // reported as pending. A replay then finds matching attachments and identical
                // markdown and redoes no copy or history backup.
                drafts.deleteStaging(id)
                finalRecord
            } catch (e: CancellationException) {
                // Cancellation is rethrown untouched, so it is neither logged nor wrapped.
                throw e
            } catch (e: Exception) {
                // Only the exception class and the first 120 characters of its message are logged.
                logger.log("save", "error", "${e.javaClass.simpleName}: ${(e.message ?: "").take(120)}")
                val msg = translate(e)
                if (journaled) {
                    // ジャーナルは残し、recoverPending で再開する
                    throw PendingSaveException(
                        "$msg\n内容は端末内に保持しています。原因を解消すると次回起動時に自動で再開します。",
                        e,
                    )
                }
                // A failure before journaling, such as an unreadable attachment source, surfaces
                // as AppException. An existing AppException passes through unchanged.
                throw if (e is AppException) e else AppException(msg, e)
            }
        }
    }

    /**
     * 中断された保存をジャーナルから再開します。
     * 成功した分だけジャーナルと一時ファイルを消し、失敗分は残します。
     */
    suspend fun recoverPending(): RecoveryReport = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Without a configured, accessible folder nothing is attempted, and the journals
            // remain for a later start.
            val treeStr = settings.current.treeUri ?: return@withLock RecoveryReport(0, 0)
            val tree = Uri.parse(treeStr)
            if (!saf.hasAccess(tree)) return@withLock RecoveryReport(0, 0)
            var recovered = 0
            var failed = 0
            // Each journal is replayed independently: one failure is counted and logged without
            // stopping the rest, and its journal and staging files are kept.
            for ((id, jsonText) in drafts.listJournals()) {
                try {
                    val plan = SavePlan.fromJson(jsonText)
                    val rec = performPlan(tree, plan)
                    // An index failure is ignored because the files are already written, and the
                    // record still counts as recovered. An edited external record's old row goes too.
                    runCatching { plan.replacesId?.let { indexer.remove(it) }; indexer.upsert(rec) }
                    drafts.deleteJournal(id)
                    drafts.deleteStaging(id)
                    recovered++
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    failed++
                    logger.log("recover", "error", "保存の再開に失敗: ${e.javaClass.simpleName}")
                }
            }
            if (recovered > 0) logger.log("recover", "ok", "中断した保存を ${recovered} 件復旧")
            RecoveryReport(recovered, failed)
        }
    }

    /** 中断された保存のジャーナル件数 */
    fun pendingJournalCount(): Int = drafts.listJournals().size

    /**
     * Throws AppException with a user-facing message when the folder is unset or no longer
     * accessible, and otherwise returns the parsed tree URI.
     */
    private fun requireTree(): Uri {
        val treeStr = settings.current.treeUri
            ?: throw AppException("記録フォルダが未設定です。設定から保存先を選んでください。")
        val tree = Uri.parse(treeStr)
        if (!saf.hasAccess(tree)) {
            throw AppException("記録フォルダにアクセスできません。設定からフォルダを選び直してください。")
        }
        return tree
    }

    /** 失敗を利用者向け文言に変換（容量不足・権限喪失を区別）。 */
    private fun translate(e: Exception): String {
        // AppException messages are already user-facing and are returned as they are.
        if (e is AppException) return e.message ?: ""
        val msg = e.message ?: ""
        return when {
            // Disk-full is detected from the message text and is checked before SecurityException,
            // so any exception mentioning ENOSPC is reported as lack of space.
            msg.contains("ENOSPC") || msg.contains("No space left", ignoreCase = true) ->
                "空き容量が不足しています。容量を空けてからもう一度お試しください。"
            e is SecurityException ->
                "記録フォルダへのアクセス権が失われました。設定からフォルダを選び直してください。"
            else -> "保存に失敗しました: ${msg.ifBlank { e.javaClass.simpleName }}"
        }
    }

    // ─────────────────────────────────────────────────────────────────
    // 添付の一時保存

    private data class Staged(val file: File, val sha: String, val size: Long)

    /**
     * Writes to att-<index>, overwriting any earlier file at that index, and computes the SHA-256
     * and byte count in the same pass as the copy.
     */
    private fun stageOne(dir: File, index: Int, na: NewAttachment): Staged {
        val f = File(dir, "att-$index")
        val digest = MessageDigest.getInstance("SHA-256")
        var size = 0L
        openSource(na.source).use { input ->
            FileOutputStream(f).use { out ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    digest.update(buf, 0, n)
                    out.write(buf, 0, n)
                    size += n
                }
                out.flush()
                // A failed sync is ignored; the data has already been flushed.
                runCatching { out.fd.sync() }
            }
        }
        return Staged(f, Hashing.hex(digest.digest()), size)
    }

    /**
     * openInputStream can return null, which is turned into an IOException.
     */
    private fun openSource(src: AttachmentSource): InputStream = when (src) {
        is AttachmentSource.Content ->
            context.contentResolver.openInputStream(src.uri) ?: throw IOException("取り込み元を開けません")
        is AttachmentSource.LocalFile -> FileInputStream(src.file)
    }

    // ─────────────────────────────────────────────────────────────────
    // 計画の実行

    private fun performPlan(tree: Uri, plan: SavePlan): ArchiveRecord {
        // (1) 添付 copy — MD より先に完了・SHA検証済みにする
        for (a in plan.attachments) {
            val destDir = saf.ensureDir(tree, a.dirParts)
            val child = saf.findChild(tree, destDir, a.fileName)
            if (child != null) {
                // A file with the same name and hash is reused, so resuming a partly finished plan
                // does not copy it twice. Different content under that name is deleted and
                // rewritten.
                val existingSha = saf.openInput(child.uri).use { Hashing.sha256Hex(it).first }
                if (existingSha == a.ref.sha256) {
                    continue // 同一内容は再利用
                }
                saf.delete(child.uri)
            }
            val source = File(a.stagedPath)
            // The staged copy is the only source a replay has; if it is gone, the plan cannot
            // finish.
            if (!source.exists()) {
                throw AppException("添付の一時ファイルが見つかりません。もう一度取り込み直してください。")
            }
            val dest = saf.createFile(tree, destDir, a.fileName)
            try {
                FileInputStream(source).use { input ->
                    saf.openOutput(dest.uri).use { out ->
                        input.copyTo(out, 64 * 1024)
                        out.flush()
                    }
                }
                // 書き込み直後にSHA・サイズを再計算して照合
                val (sha, size) = saf.openInput(dest.uri).use { Hashing.sha256Hex(it) }
                // Both the hash and the size must match the values recorded at staging time.
                if (sha != a.ref.sha256 || size != a.ref.size) {
                    throw IOException("添付の書き込み検証に失敗しました")
                }
            } catch (e: Exception) {
                // 失敗した copy は削除してやり直し可能にする
                saf.delete(dest.uri)
                // The partial destination was deleted above, so a retry finds no half-written file
                // under that name.
                throw e
            }
        }

        // (2) MD 出力（旧版を履歴へ退避 → 書き込み・読み戻し検証）
        val mdDir = saf.ensureDir(tree, plan.mdDirParts)
        val mdPath = (plan.mdDirParts + plan.mdFileName).joinToString("/")
        // The stored document URI is used only while it still exists; otherwise the file is found
        // or created by name.
        val existingDoc = plan.existingMdUri?.let { Uri.parse(it) }?.takeIf { saf.exists(it) }
        val oldText: String?
        val docUri: Uri
        if (existingDoc != null) {
            docUri = existingDoc
            // Unreadable old text is treated as null, which means no history backup and no
            // rollback.
            oldText = runCatching { saf.readText(docUri) }.getOrNull()
        } else {
            val child = saf.findChild(tree, mdDir, plan.mdFileName)
            if (child != null) {
                docUri = child.uri
                oldText = runCatching { saf.readText(docUri) }.getOrNull()
            } else {
                val created = saf.createFile(tree, mdDir, plan.mdFileName)
                oldText = null
                docUri = created.uri
            }
        }
        // History is written only for non-blank text that differs. A replay after the markdown was
        // already written sees equal text and skips the backup.
        if (oldText != null && oldText.isNotBlank() && oldText != plan.markdown) {
            backupHistory(tree, plan.recordId, oldText)
        }
        saf.writeText(docUri, plan.markdown)
        // 読み戻し検証
        var readBack = saf.readText(docUri)
        // A readback mismatch gets one rewrite. If that also fails, the old text is restored when
        // it was known, and the save fails.
        if (readBack != plan.markdown) {
            // 1回だけ再試行
            saf.writeText(docUri, plan.markdown)
            readBack = saf.readText(docUri)
            if (readBack != plan.markdown) {
                // ロールバック
                if (oldText != null) runCatching { saf.writeText(docUri, oldText) }
                throw IOException("読み戻し検証に失敗しました。保存先の状態を確認してください。")
            }
        }

        // The record is parsed from the planned markdown, not from the readback, together with the
        // tree-relative path and the document URI.
        return MarkdownStore.parse(plan.markdown, mdPath, docUri.toString(), System.currentTimeMillis())
    }

    /** 旧版 MD を _meta/history/<記録ID> に保存し、直近 [MAX_HISTORY] 件のみ残す */
    private fun backupHistory(tree: Uri, recordId: String, oldText: String) {
        try {
            val dir = saf.ensureDir(tree, listOf("_meta", "history", recordId))
            // On a name clash, nanoTime modulo 1000 is appended, for example "<stamp>_417.md".
            var name = Timestamps.historyStamp(Timestamps.now()) + ".md"
            if (saf.findChild(tree, dir, name) != null) {
                name = name.removeSuffix(".md") + "_" + System.nanoTime() % 1000 + ".md"
            }
            val target = saf.createFile(tree, dir, name)
            saf.writeText(target.uri, oldText)
            // Pruning keeps the MAX_HISTORY markdown files whose names sort last; with 32 files,
            // the 2 lowest-sorting names are deleted.
            saf.list(tree, dir)
                .filter { !it.isDir && it.name.endsWith(".md") }
                .sortedByDescending { it.name }
                .drop(MAX_HISTORY)
                .forEach { saf.delete(it.uri) }
        } catch (e: Exception) {
            // 履歴の退避に失敗しても保存は続行する
        }
    }

    companion object {
        /**
         * The number of old markdown versions kept per record under _meta/history.
         */
        const val MAX_HISTORY = 30
    }
}
