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
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import jp.pelveno.lifearchive.data.ai.AiService
import jp.pelveno.lifearchive.data.local.AppDatabase
import jp.pelveno.lifearchive.data.local.AuxDao
import jp.pelveno.lifearchive.data.repository.SyncLogger
import jp.pelveno.lifearchive.data.storage.DraftStore
import jp.pelveno.lifearchive.domain.usecase.SaveRecordUseCase
import jp.pelveno.lifearchive.util.Hashing
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileImporter(
    private val context: Context,
    private val drafts: DraftStore,
    private val db: AppDatabase,
    private val saveRecord: SaveRecordUseCase,
    private val ai: AiService,
    private val logger: SyncLogger,
) {

    companion object {
        // 取り込み 1 ファイルの上限バイト数（1 GiB）。
        const val MAX_IMPORT_BYTES = 1024L shl 20

        // 空き容量の安全マージン（64 MiB。ENOSPC の予防）
        private const val DISK_MARGIN_BYTES = 64L shl 20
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
     * The key has the form "sha256:<hex>" as built in stageUri, and any positive count of finished
     * imports marks it as a duplicate.
     */
    private suspend fun isDuplicate(key: String): Boolean =
        aux.importDoneCount(key) > 0

    // 候補ステージング: URI をインポートキャッシュへコピーし SHA-256 を計算する（上限超過・空き不足・
    // 読み込み失敗は失敗候補として返す）。
    private suspend fun stageUri(uri: Uri, referrer: String?): Candidate {
        val id = newId()
        val name = Ref.ObjectRef<String>().apply { element = "ファイル" }
        // -1 marks an unknown size, which passes the size limit check and skips the free-space
        // check.
        val size = Ref.LongRef().apply { element = -1L }
        try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    if (!c.isNull(0)) name.element = c.getString(0)
                    if (!c.isNull(1)) size.element = c.getLong(1)
                }
            }
        } catch (e: Exception) {
            // ベストエフォート（失敗しても続行）
        }
        val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
        // For example, a reported size of 1 GiB plus one byte (1073741825) fails here before any
        // copy starts.
        if (size.element > MAX_IMPORT_BYTES) {
            return stageUriFailed(id, name, mime, size, referrer, "大きすぎるため取り込めません（上限 1024 MiB）")
        }
        // The generated id doubles as the cache file name, so each staging writes its own file.
        val dest = File(drafts.importCacheDir, id)
        try {
            // ENOSPC 予防: 事前に空き容量を検査（未知サイズ -1 はこの検査を飛ばし、書き込み中の
            // ENOSPC は後段の catch で失敗候補にする）
            if (size.element > 0 && drafts.importCacheDir.usableSpace < size.element + DISK_MARGIN_BYTES) {
                return stageUriFailed(id, name, mime, size, referrer, "端末の空き容量が不足しています")
            }
            val md = MessageDigest.getInstance("SHA-256")
            val copied = Ref.LongRef()
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(dest).use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val r = input.read(buf)
                        if (r < 0) break
                        copied.element += r
                        // 申告サイズを信じない二重チェック
                        if (copied.element > MAX_IMPORT_BYTES) {
                            throw IOException("大きすぎるため取り込めません")
                        }
                        md.update(buf, 0, r)
                        out.write(buf, 0, r)
                    }
                }
            } ?: return stageUriFailed(id, name, mime, size, referrer, "ファイルを開けません")
            val sha = Hashing.hex(md.digest())
            val type = classify(name.element, mime, dest)
            // The stored size is the byte count from the copy, not the provider's reported size,
            // and the duplicate flag comes from the hash of the copied bytes.
            return Candidate(
                id,
                name.element,
                mime,
                copied.element,
                type,
                null,
                dest.absolutePath,
                sha,
                isDuplicate("sha256:$sha"),
                true,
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

}
