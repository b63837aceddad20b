/*
 * Reads, deletes and re-indexes archive records whose authoritative copy is Markdown in a Storage
 * Access Framework tree, with Room serving as a searchable index. Read queries come from the
 * record DAO and pass through summary wrapper flows. load and the history readers parse the
 * Markdown itself through SafDocumentStore and MarkdownStore. delete and reindexAll change the
 * tree first and update the index through RecordIndexer afterwards. reindexAll runs under a mutex
 * and publishes its progress in reindexStatus. Operations that need the tree get its URI from
 * LocalSettings, and requireTree also checks that access is still granted.
 */
package jp.pelveno.lifearchive.data.repository

import android.net.Uri
import java.util.concurrent.CancellationException
import jp.pelveno.lifearchive.data.local.AppDatabase
import jp.pelveno.lifearchive.data.local.ImportEntity
import jp.pelveno.lifearchive.data.local.RecordEntity
import jp.pelveno.lifearchive.data.storage.LocalSettings
import jp.pelveno.lifearchive.data.storage.MarkdownStore
import jp.pelveno.lifearchive.data.storage.SafDocumentStore
import jp.pelveno.lifearchive.domain.model.ArchiveRecord
import jp.pelveno.lifearchive.domain.model.Category
import jp.pelveno.lifearchive.domain.model.Privacy
import jp.pelveno.lifearchive.domain.model.RecordKind
import jp.pelveno.lifearchive.domain.model.RecordSummary
import jp.pelveno.lifearchive.domain.model.Sources
import jp.pelveno.lifearchive.domain.usecase.AppException
import jp.pelveno.lifearchive.util.Hashing
import jp.pelveno.lifearchive.util.SearchText
import jp.pelveno.lifearchive.util.Timestamps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 記録の読み書き窓口。正本は SAF フォルダ上の Markdown、Room は検索用の派生インデックス。
 *
 *   削除：記録 .md を `_meta/trash/` へ退避して検証してから削除する。
 *   索引：SAF ツリーを走査して Room のインデックスと取り込み重複判定の鍵を作り直す。
 */
class RecordRepository(
    private val settings: LocalSettings,
    private val saf: SafDocumentStore,
    private val db: AppDatabase,
    private val indexer: RecordIndexer,
    private val logger: SyncLogger,
) {
    /**
     * Both DAOs are getters, so every access calls into db again rather than keeping a cached
     * instance in a field.
     */
    private val dao get() = db.recordDao()
    private val aux get() = db.auxDao()

    /**
     * Held for the whole of reindexAll, so a second call waits until the first has finished before
     * it starts scanning.
     */
    private val reindexMutex = Mutex()
    /**
     * Starts at Idle. reindexAll sets it to Running during the scan, then to Finished or Failed,
     * or back to Idle if the scan is cancelled.
     */
    private val _reindex = MutableStateFlow<ReindexStatus>(ReindexStatus.Idle)
    val reindexStatus: StateFlow<ReindexStatus> = _reindex.asStateFlow()

    // ---- 読み出し ----------------------------------------------------------

    /** 検索は Room のインデックスを使い、SAF を都度走査しない。 */
    fun observeFiltered(f: RecordFilter): Flow<List<RecordSummary>> {
        // タグは区切り文字付きのカラムに LIKE で当てる。
        val tagPattern = f.tag?.takeIf { it.isNotBlank() }?.let { "%|$it|%" }
        // A blank query uses the plain filter query and skips full-text search. A tag such as
        // "work" becomes "%|work|%", which matches a stored column like "|home|work|" but not
        // "|homework|". A blank or null tag gives a null pattern.
        val rows = if (f.query.isBlank()) {
            dao.observeFiltered(
                kind = f.kind?.key, category = f.category?.key, tagPattern = tagPattern,
                fromEpoch = f.fromEpoch, toEpoch = f.toEpoch,
            )
        } else {
            // 検索語から MATCH 式を作れなければ結果は 0 件にする。
            val fts = SearchText.matchQuery(f.query)
            // flowOf emits one empty list and completes, so this result never updates when the
            // table changes.
            if (fts == null) flowOf(emptyList())
            else dao.search(
                match = fts, kind = f.kind?.key, category = f.category?.key,
                tagPattern = tagPattern, fromEpoch = f.fromEpoch, toEpoch = f.toEpoch,
            )
        }
        // Exceptions from the DAO flow or the wrapper are passed to emitEmptyOnError instead of
        // reaching the collector directly.
        return FilteredSummaryFlow(rows, this).catch { emitEmptyOnError(it) }
    }

    /**
     * The repository itself is handed to the wrapper together with the DAO flow.
     */
    fun observeRecent(limit: Int): Flow<List<RecordSummary>> =
        RecentSummaryFlow(dao.observeRecent(limit), this)

    fun observeDerived(recordId: String): Flow<List<RecordSummary>> =
        DerivedSummaryFlow(dao.observeDerived(recordId), this)

    fun observeCount(): Flow<Int> = dao.observeCount()

    /** 日付が変わると範囲を取り直し、翌日の件数に切り替わる。 */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun observeCountToday(): Flow<Int> = flow {
        // Each pass emits today's range and then sleeps until that range ends. flatMapLatest then
        // cancels the previous DAO query and subscribes to the new day's count. For example, at
        // 23:00 the delay is about 3,600,000 ms. A non-positive delay returns at once, so the loop
        // moves on straight away.
        while (true) {
            val range = Timestamps.todayRangeMillis()
            emit(range)
            delay(range.second - System.currentTimeMillis())
        }
    }.flatMapLatest { (from, to) -> dao.observeCountBetween(from, to) }

    /**
     * Passes the DAO's count straight through, with no wrapper or error handling.
     */
    fun observeUnprocessedVoice(): Flow<Int> = dao.observeUnprocessedVoice()

    /** 既存記録に出現する全タグ。区切り文字付きカラムを集約するだけ。 */
    fun observeAllTags(): Flow<List<String>> = AllTagsFlow(dao.observeTagColumns())

    /**
     * The tags column is split on '|' and blanks are dropped. For example, "|a|b|" splits into "",
     * "a", "b", "" and becomes [a, b].
     */
    internal fun toSummary(entity: RecordEntity) = with(entity) { RecordSummary(
        id = id, title = title, kind = RecordKind.fromKey(kind),
        createdAt = createdAt, preview = preview,
        tags = tags.split('|').filter { it.isNotBlank() },
        // 未知のカテゴリキーは空ラベルにする。
        categoryLabel = Category.fromKey(category)?.label ?: "",
        privacy = Privacy.fromKey(privacy),
        attachmentCount = attachmentCount, status = status,
    ) }

    /** Markdown 原文を読み出して [ArchiveRecord] に戻す。読めなければ null。 */
    suspend fun load(id: String): ArchiveRecord? = withContext(Dispatchers.IO) {
        // Returns null in three cases: the id has no index row, the file no longer exists in the
        // tree, or reading or parsing throws. The current time is passed to the parser as the
        // last-modified value.
        val entity = dao.getById(id) ?: return@withContext null
        try {
            val uri = Uri.parse(entity.mdUri)
            if (!saf.exists(uri)) return@withContext null
            val md = saf.readText(uri)
            MarkdownStore.parse(md, entity.relPath, entity.mdUri, System.currentTimeMillis())
        } catch (_: Exception) {
            null
        }
    }

    /** 記録 .md を `_meta/trash/` へ退避してから削除する。
     *
     *  順序：md 読み取り → trash に書いて検証 → md 削除 → 添付削除 → index 除去。
     *  退避が検証できない限り md/添付に触らず中断する。 */
    suspend fun delete(record: ArchiveRecord, deleteAttachments: Boolean): Unit = withContext(Dispatchers.IO) {
        // Called outside the try, so a missing or inaccessible tree raises its own AppException
        // and is not wrapped in the generic deletion message.
        val tree = requireTree()
        try {
            // md must move: read → trash → VERIFY. Nothing destructive happens until the
            // trash copy is proven to contain the exact same text.
            run {
                val mdUri = Uri.parse(record.mdUri)
                if (saf.exists(mdUri)) {
                    val text = saf.readText(mdUri)
                    val trashDir = saf.ensureDir(tree, listOf("_meta", "trash"))
                    // For a relPath such as "03_Work/note.md", the trash name is the history stamp
                    // followed by "_note.md". The stamp keeps repeated deletions of the same file
                    // name apart.
                    val fileName = Timestamps.historyStamp(Timestamps.now()) + "_" + record.relPath.substringAfterLast('/')
                    val entry = saf.createFile(tree, trashDir, fileName)
                    saf.writeText(entry.uri, text)
                    // Fail-closed: if the trash copy is not identical, abort BEFORE
                    // deleting anything — the live record is never lost in the gap.
                    val roundTrip = saf.readText(entry.uri)
                    // The copy is read back and compared with the original text. Only an exact
                    // match lets the live file be deleted.
                    if (roundTrip != text) {
                        throw AppException("削除前の控えの保存に失敗したため、削除を中止しました。")
                    }
                    // If the Markdown file is already gone, no trash copy is made. Attachments and
                    // the index entry are still removed.
                    saf.delete(mdUri)
                }
                // 添付は退避せずに削除する。ツリー内で解決できないパスは飛ばす。
                if (deleteAttachments) {
                    for (a in record.attachments) {
                        // Attachments are deleted without a trash copy. A path that does not
                        // resolve inside the tree is skipped and does not count as a failure.
                        val ref = saf.resolve(tree, a.path) ?: continue
                        saf.delete(ref.uri)
                    }
                }
            }
        } catch (e: AppException) {
            // Rethrown unchanged so that the verification message reaches the caller without being
            // wrapped a second time.
            throw e
        } catch (e: Exception) {
            // 途中失敗は例外にして呼び出し側に伝える（ここで握りつぶさない）。
            throw AppException("削除に失敗しました: ${e.message ?: ""}", e)
        }
        // The index entry is removed only after every file step has succeeded. A failure leaves
        // the record still listed.
        indexer.remove(record.id)
        logger.log("delete", "", "記録を削除（添付${if (deleteAttachments) "" else ""}")
    }

    // ---- 履歴（_meta/history/） ------------------------------------------------

    suspend fun history(recordId: String): List<HistoryEntry> = withContext(Dispatchers.IO) {
        // No configured tree or no history folder for this record both give an empty list, not an
        // error.
        val tree = treeOrNull() ?: return@withContext emptyList()
        val dir = saf.resolve(tree, "_meta/history/$recordId")
            ?: return@withContext emptyList()
        // Only .md files that are not directories are kept. Order comes from
        // EntryNameDescendingComparator, and each entry's label is its file name without ".md".
        saf.list(tree, dir.docId)
            .filter { !it.isDir && it.name.endsWith(".md") }
            .sortedWith(EntryNameDescendingComparator())
            .map { HistoryEntry(it.name.removeSuffix(".md"), it.uri.toString(), it.size) }
    }

    /** 履歴スナップショットを解析して返す（編集しない）。読めなければ null。 */
    suspend fun readHistory(entry: HistoryEntry): ArchiveRecord? = withContext(Dispatchers.IO) {
        try {
            val md = saf.readText(Uri.parse(entry.uri))
            // Snapshots have no place in the tree, so the parser gets an empty relPath and a
            // last-modified value of 0.
            MarkdownStore.parse(md, relPath = "", mdUri = entry.uri, lastModified = 0L)
        } catch (_: Exception) {
            null
        }
    }

    // ---- 再索引 ---------------------------------------

    /** SAF ツリーを走査して Room の派生インデックスを完全再構築する。
     *  再索引は Mutex で直列化し、進捗は [reindexStatus] で公開する。 */
    suspend fun reindexAll(): ReindexResult = withContext(Dispatchers.IO) {
        // 同時実行は直列化する。
        reindexMutex.withLock {
            try {
                val tree = requireTree()
                // Set after requireTree, so a missing tree goes straight to Failed without ever
                // showing Running.
                _reindex.value = ReindexStatus.Running(0, 0)
                // 1) ツリーを走査して取り込み対象の .md だけ列挙する。
                //    ・_meta と 90_Originals は対象外。
                //    ・サイズ上限を超えるものは読まない。
                val candidates = mutableListOf<Pair<String, SafDocumentStore.Entry>>()
                // The _meta and 90_Originals subtrees are excluded. Oversized .md files are
                // skipped without a warning and are not counted as corrupt.
                saf.walk(tree, setOf("_meta", "90_Originals")) { relPath, entry ->
                    if (relPath.endsWith(".md", ignoreCase = true) &&
                        entry.size <= MAX_MD_BYTES) candidates += relPath to entry
                }
                val total = candidates.size

                // 2) 各ファイルを非致命に処理する（読み取り失敗・不正入力は件数加算して継続）。
                val records = ArrayList<ArchiveRecord>(total)
                // Duplicates are decided by walk order: the first file seen with a given record_id
                // is kept.
                val seenIds = HashSet<String>()
                var corrupt = 0; var duplicate = 0; var external = 0; var extMods = 0; var done = 0
                for ((relPath, entry) in candidates) {
                    try {
                        val md = saf.readText(entry.uri)
                        val record = MarkdownStore.parse(md, relPath, entry.uri.toString(), entry.lastModified)
                        if (seenIds.add(record.id)) {
                            records += record
                            if (record.isExternal) external++
                            if (record.externallyModified) extMods++
                        } else {
                            // 同一 record_id の衝突：先勝ちで維持し、後発は重複として数える。
                            duplicate++
                        }
                    } catch (_: Exception) {
                        // 壊れたファイルでも中断しない。
                        corrupt++
                    }
                    // Progress is posted before done is incremented, at done values 0, 20, 40 and
                    // so on. A scan of 45 files therefore reports Running(40, 45) last, and
                    // Finished then replaces it.
                    if (done % 20 == 0) _reindex.value = ReindexStatus.Running(done, total)
                    done++
                }

                // 3) 全走査の成功後にのみ DB を入れ替える。途中の例外ではここに到達しないため、
                //    既存索引は保持される。
                indexer.clearAll()
                // Upserts go in batches of 100 records after the index has been cleared.
                records.chunked(100).forEach { chunk -> indexer.upsertAll(chunk) }
                // 取り込み重複判定の鍵を正本から作り直す。
                rebuildImportKeys(records)
                settings.update { it.copy(lastReindexAt = Timestamps.nowIso()) }
                val result = ReindexResult(records.size, duplicate, corrupt, external, extMods)
                logger.log("reindex", "", "${records.size}${duplicate}${corrupt}${extMods}")
                _reindex.value = ReindexStatus.Finished(result)
                result
            } catch (e: CancellationException) {
                _reindex.value = ReindexStatus.Idle
                throw e
            } catch (e: Exception) {
                // 継続できない障害（ツリー消失など）。ファイル単位の失敗はここに来ない。
                val msg = if (e is AppException) e.message ?: "" else "再索引に失敗しました: ${e.message ?: ""}"
                logger.log("reindex", "error", msg)
                _reindex.value = ReindexStatus.Failed(msg)
                throw AppException(msg, e)
            }
        }
    }

    /** 正本から import_records（取り込み重複判定の鍵）を作り直す。
     *   - sha256:<添付の sha256> ← file 鍵。
     *   - source_ref ← ChatGPT 由来の chatgpt 鍵。
     *   - sha256:<本文の sha256> ← 添付なしの共有本文の text 鍵。 */
    private suspend fun rebuildImportKeys(records: List<ArchiveRecord>) {
        // Up to three kinds of keys are built per record: one per attachment, one for a ChatGPT
        // source reference, and one for text-only shares.
        val rows = ArrayList<ImportEntity>()
        for (r in records) {
            // 添付の sha256 → file 鍵
            for (a in r.attachments) {
                // Attachments with a blank sha256 produce no key.
                if (a.sha256.isNotBlank()) {
                    rows += ImportEntity(
                        sourceId = "sha256:${a.sha256}", sourceType = "file", contentHash = a.sha256,
                        importedAt = r.createdAt, status = "done", error = null,
                    )
                }
            }
            // ChatGPT 識別子（source_ref）→ chatgpt 鍵
            val ref = r.sourceRef
            // Records from other sources, or ChatGPT records without a sourceRef, get no chatgpt
            // key.
            if (r.source == Sources.CHATGPT && ref != null) {
                rows += ImportEntity(
                    sourceId = ref, sourceType = "chatgpt", contentHash = r.contentSha256,
                    importedAt = r.createdAt, status = "done", error = null,
                )
            }
            // 本文のみの共有（添付なし）→ text 鍵
            if (r.source == Sources.SHARE && r.attachments.isEmpty() && r.body.isNotBlank()) {
                // The body is trimmed before hashing, so leading or trailing whitespace does not
                // change the text key.
                val h = Hashing.sha256Hex(r.body.trim())
                rows += ImportEntity(
                    sourceId = "sha256:$h", sourceType = "text", contentHash = h,
                    importedAt = r.createdAt, status = "done", error = null,
                )
            }
        }
        // The whole import table is cleared and then refilled in batches of 500. Keys for records
        // that are no longer in the tree disappear.
        aux.clearImports()
        rows.chunked(500).forEach { aux.putImports(it) }
    }

    /**
     * Counts rows in the Room index, not files in the tree.
     */
    suspend fun indexedCount(): Int = dao.count()

    /** ツリー配下のファイル数・概算バイト数と索引件数を返す。 */
    suspend fun storageUsage(): StorageUsage = withContext(Dispatchers.IO) {
        val tree = requireTree()
        var files = 0
        var bytes = 0L
        // The walk is called without exclusions here, so _meta and 90_Originals are included.
        saf.walk(tree) { _, entry ->
            files++
            if (entry.size > 0) bytes += entry.size
        }
        // Entries with a size of zero or less add to the file count but not to the byte total.
        StorageUsage(fileCount = files, totalBytes = bytes, recordCount = dao.count())
    }

    // ---- ルート初期化 -----------

    /** 標準ディレクトリと `_meta/schema-version.json` を作る。既存の schema-version が
     *  このアプリより新しければ中断する。 */
    suspend fun initializeRoot(tree: Uri): Unit = withContext(Dispatchers.IO) {
        // 書き込めないフォルダで出る例外は一つのメッセージにまとめて投げる。
        try {
        // Nested paths such as "02_Conversations/ChatGPT" are split into their segments, and
        // ensureDir is given those segments.
        for (d in STANDARD_DIRS) saf.ensureDir(tree, d.split('/'))
        val metaDir = saf.ensureDir(tree, listOf("_meta"))
        // Looks only in _meta under the tree given as a parameter, not under the tree saved in
        // settings.
        val existing = saf.findChild(tree, metaDir, SCHEMA_FILE)
        if (existing != null) {
            // 読めなければスキーマ 1 とみなす。
            val current = runCatching { JSONObject(saf.readText(existing.uri)).optInt("schema_version", 1) }
                .getOrDefault(1)
            // A file that is unreadable, not valid JSON or missing schema_version counts as
            // version 1 and is accepted. Only a value above 1 stops initialization.
            if (current > 1) {
                throw AppException("このフォルダはより新しいバージョンの LifeArchive が作成しています（スキーマ $current）。アプリを更新してください。")
            }
        } else {
            // A new schema file is written as JSON indented by two spaces, followed by a trailing
            // newline.
            val f = saf.createFile(tree, metaDir, SCHEMA_FILE)
            saf.writeText(
                f.uri,
                JSONObject()
                    .put("schema_version", 1)
                    .put("app", "LifeArchive")
                    .put("created_at", Timestamps.nowIso())
                    .toString(2) + "\n",
            )
        }
        } catch (e: AppException) {
            // Keeps the schema-version message instead of replacing it with the unwritable-folder
            // message.
            throw e
        } catch (e: Exception) {
            throw AppException("このフォルダには書き込めません。「内部ストレージ」内に専用フォルダを作って選び直してください。(${e.message ?: ""})", e)
        }
    }

    // ---- 内部 -----------------------------------------------------------

    private fun treeOrNull(): Uri? = settings.current.treeUri?.let(Uri::parse)

    /**
     * Throws if no tree URI is saved or if saf.hasAccess reports the permission as lost.
     * Tree-writing operations call it before any file work.
     */
    private fun requireTree(): Uri {
        val tree = treeOrNull() ?: throw AppException("記録フォルダが未設定です。")
        if (!saf.hasAccess(tree)) throw AppException("記録フォルダにアクセスできません。設定からフォルダを選び直してください。")
        return tree
    }

    /**
     * 8L * 1024 * 1024 = 8,388,608 bytes is the largest .md file that reindexAll will read.
     */
    companion object {
        /** 再索引で読み込む 1 記録 .md のサイズ上限（8MB）。 */
        const val MAX_MD_BYTES: Long = 8L * 1024 * 1024

        /** `_meta` 配下のスキーマ版数ファイル名。 */
        const val SCHEMA_FILE = "schema-version.json"

        /** ルート初期化時に作るディレクトリ。 */
        val STANDARD_DIRS = listOf(
            "00_Inbox",
            "01_Daily",
            "02_Conversations/ChatGPT",
            "02_Conversations/Shared",
            "02_Conversations/Voice",
            "03_Work",
            "04_Personal",
            "05_Knowledge",
            "80_AI",
            "90_Originals/audio",
            "90_Originals/images",
            "90_Originals/imported",
            "_meta",
        )
    }
}
