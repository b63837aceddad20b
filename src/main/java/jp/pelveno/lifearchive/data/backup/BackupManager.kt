/*
 * Builds encrypted backups of the record folder and restores or verifies them. export walks the
 * folder and streams every document into a zip that passes through BackupCrypto encryption and a
 * byte counter, hashing each file with SHA-256 and appending a JSON manifest of path, size and
 * hash as the last entry. restore reverses that chain, spools each entry to a cache file under
 * count and size caps, and hands it to placeFile, which writes into the folder without overwriting
 * differing content. After every entry is read, the manifest and the entries seen are
 * cross-checked both ways, and mismatches become problems in RestoreResult instead of exceptions.
 */
package jp.pelveno.lifearchive.data.backup

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import jp.pelveno.lifearchive.data.repository.SyncLogger
import jp.pelveno.lifearchive.data.storage.LocalSettings
import jp.pelveno.lifearchive.data.storage.SafDocumentStore
import jp.pelveno.lifearchive.domain.usecase.AppException
import jp.pelveno.lifearchive.util.Hashing
import jp.pelveno.lifearchive.util.Timestamps
import jp.pelveno.lifearchive.util.ZipSafety
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** エクスポート一式・復号・復元・復元検証の統合。 */
class BackupManager(
    private val context: Context,
    private val settings: LocalSettings,
    private val saf: SafDocumentStore,
    private val logger: SyncLogger,
) {
    /**
     * Returns file count, plaintext byte total, encrypted byte count and the manifest's hash.
     */
    suspend fun export(dest: Uri, passphrase: CharArray, onProgress: (String) -> Unit): BackupResult = withContext(Dispatchers.IO) {
        val tree = requireTree()
        var count = 0
        var total = 0L
        val manifestFiles = JSONArray()

        // Mode "wt" truncates the destination, so leftover bytes from a longer earlier file cannot
        // trail the new archive.
        val out = context.contentResolver.openOutputStream(dest, "wt")
            ?: throw AppException("バックアップの保存先を開けません。")
        try {
            // Writes are layered as zip, then encryption, then counter, then a 256 KiB buffer (1
            // shl 18 = 262,144), so compression happens before encryption and the counter sees
            // ciphertext bytes.
            val counted = CountingOutputStream(out.buffered(1 shl 18))
            val enc = BackupCrypto.EncryptOutputStream(counted, passphrase)
            val zip = ZipOutputStream(enc)
            zip.setLevel(java.util.zip.Deflater.BEST_SPEED)

            // ループ内の例外は退避して以降のエントリを飛ばし、走査後に投げ直す。
            var walkError: Exception? = null
            saf.walk(tree) { rel, doc ->
                if (walkError != null) return@walk
                try {
                    zip.putNextEntry(ZipEntry(rel))
                    // The digest covers exactly the bytes passed to zip.write, so restore can
                    // recompute the same hash from the decompressed entry.
                    val md = MessageDigest.getInstance("SHA-256")
                    var size = 0L
                    saf.openInput(doc.uri).use { input ->
                        val buf = ByteArray(1 shl 16)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            md.update(buf, 0, n)
                            zip.write(buf, 0, n)
                            size += n
                        }
                    }
                    zip.closeEntry()
                    manifestFiles.put(JSONObject().put("path", rel).put("size", size).put("sha256", Hashing.hex(md.digest())))
                    count++
                    total += size
                    // Progress fires on every 20th file, so 45 files report at 20 and 40 only.
                    if (count % 20 == 0) onProgress("$count 件を書き出し中…")
                } catch (e: Exception) {
                    walkError = e
                }
            }
            // Rethrowing here lands in the catch below, which deletes the partial output.
            walkError?.let { throw it }

            val manifest = JSONObject()
                .put("format", 1).put("app", "LifeArchive")
                .put("created_at", Timestamps.nowIso())
                .put("file_count", count).put("total_bytes", total)
                .put("files", manifestFiles)
            val manifestBytes = manifest.toString().toByteArray(Charsets.UTF_8)
            // The manifest goes last so its counts cover every earlier entry; restore accepts it
            // at any position.
            zip.putNextEntry(ZipEntry(MANIFEST_ENTRY))
            zip.write(manifestBytes)
            zip.closeEntry()

            zip.close()   // 内側のストリームもまとめて閉じる
            // Read after close, so the count includes bytes written during close, such as the zip
            // central directory.
            val encryptedBytes = counted.count
            logger.log("backup", "ok", "バックアップを書き出し（$count ファイル／$total バイト）")
            BackupResult(count, total, encryptedBytes, Hashing.sha256Hex(manifestBytes))
        } catch (e: Exception) {
            // The stream is closed before the delete so the document is no longer open for
            // writing.
            runCatching { out.close() }
            logger.log("backup", "error", "バックアップに失敗: ${e.javaClass.simpleName}")
            // 失敗時は作りかけの出力ファイルを消す（部分ファイルを残さない）
            runCatching { DocumentsContract.deleteDocument(context.contentResolver, dest) }
            // An AppException passes through unchanged, and any other exception is wrapped with
            // its message.
            throw if (e is AppException) e else AppException("バックアップに失敗しました: ${e.message ?: ""}", e)
        }
    }

    /** 復元。verifyOnly=true なら記録フォルダへは書き込まずに検証だけを行う。 */
    suspend fun restore(
        source: Uri,
        passphrase: CharArray,
        verifyOnly: Boolean,
        onProgress: (String) -> Unit,
    ): RestoreResult = withContext(Dispatchers.IO) {
        // Verification needs no folder, so it works even when none is configured.
        val tree = if (verifyOnly) null else requireTree()
        val input = context.contentResolver.openInputStream(source)
            ?: throw AppException("バックアップファイルを開けません。")
        // Keyed by entry name, so a repeated name replaces the earlier hash and size.
        val seen = HashMap<String, Pair<String, Long>>()   // rel_path -> sha, size
        var manifestJson: String? = null
        var written = 0
        var identical = 0
        var conflicts = 0
        val problems = ArrayList<String>()
        // One stamp per run puts every conflict from this restore under the same folder.
        val conflictStamp = Timestamps.historyStamp(Timestamps.now())
        try {
            val dec = BackupCrypto.DecryptInputStream(input.buffered(1 shl 18), passphrase)
            val zin = ZipInputStream(dec)
            var entryCount = 0
            var totalBytes = 0L
            while (true) {
                val entry = zin.nextEntry ?: break
                if (entry.isDirectory) continue
                // The manifest entry counts too, so the 200,001st file entry of any kind throws.
                entryCount++
                if (entryCount > MAX_RESTORE_ENTRIES) throw AppException("バックアップ内のファイル数が多すぎます。")
                val name = entry.name
                if (name == MANIFEST_ENTRY) {
                    // The manifest is read into memory with a 64 MiB cap (64 shl 20 = 67,108,864
                    // bytes).
                    manifestJson = readLimited(zin, 64L shl 20).toString(Charsets.UTF_8)
                    continue
                }
                // Skipped names never enter seen, so a manifest line for them is also reported as
                // missing.
                if (!ZipSafety.isSafeName(name)) {
                    problems.add("不正なパスのためスキップ: $name")
                    continue
                }
                // Spooling to a temp file lets the whole entry be hashed and size-checked before
                // anything touches the folder.
                val tmp = File(context.cacheDir, "restore-${System.nanoTime()}")
                try {
                    val md = MessageDigest.getInstance("SHA-256")
                    var size = 0L
                    FileOutputStream(tmp).use { fos ->
                        val buf = ByteArray(1 shl 16)
                        while (true) {
                            val n = zin.read(buf)
                            if (n < 0) break
                            size += n
                            totalBytes += n
                            // The checks run before the chunk is written, with caps of 8 GiB per
                            // entry (8 shl 30 bytes) and 200 GiB across all entries.
                            if (size > MAX_RESTORE_ENTRY_BYTES || totalBytes > MAX_RESTORE_TOTAL_BYTES) {
                                throw AppException("バックアップ内のファイルが大きすぎます: $name")
                            }
                            md.update(buf, 0, n)
                            fos.write(buf, 0, n)
                        }
                    }
                    val sha = Hashing.hex(md.digest())
                    seen[name] = sha to size
                    if (tree != null) {
                        when (placeFile(tree, name, tmp, sha, size, conflictStamp)) {
                            Placed.WRITTEN -> written++
                            Placed.IDENTICAL -> identical++
                            Placed.CONFLICT -> {
                                conflicts++
                                written++   // 衝突分も退避場所に保存されている
                            }
                        }
                    }
                    // Counts distinct names, so repeated names do not advance progress.
                    if (seen.size % 20 == 0) onProgress("${seen.size} 件を${if (verifyOnly) "検証" else "復元"}中…")
                } finally {
                    // Runs even when the size check or placeFile throws, so cache files never
                    // accumulate.
                    tmp.delete()
                }
            }

            // manifest 整合性
            val manifestText = manifestJson ?: throw AppException("バックアップに manifest がありません。破損している可能性があります。")
            val files = JSONObject(manifestText).getJSONArray("files")
            var matched = 0
            for (i in 0 until files.length()) {
                val f = files.getJSONObject(i)
                val path = f.getString("path")
                val got = seen[path]
                if (got == null) {
                    problems.add("バックアップ内に見つかりません: $path")
                } else if (got.first != f.getString("sha256") || got.second != f.getLong("size")) {
                    problems.add("ハッシュ不一致: $path")
                } else {
                    matched++
                }
            }
            // The reverse check flags entries absent from the manifest by scanning the whole files
            // array for each seen path.
            for (path in seen.keys) {
                var inManifest = false
                for (i in 0 until files.length()) {
                    if (files.getJSONObject(i).getString("path") == path) { inManifest = true; break }
                }
                if (!inManifest) problems.add("manifest にないファイルがあります: $path")
            }

            val result = RestoreResult(verifyOnly, files.length(), matched, written, identical, conflicts, problems)
            logger.log(
                if (verifyOnly) "backup_verify" else "restore",
                if (result.success) "ok" else "error",
                "${files.length()} ファイル中 $matched 件が一致、問題 ${problems.size} 件",
            )
            result
        } catch (e: BadBackupException) {
            logger.log("restore", "error", "復号に失敗（パスフレーズ違い／破損）")
            throw AppException(e.message ?: "復号に失敗しました。", e)
        } catch (e: AppException) {
            throw e
        } catch (e: Exception) {
            logger.log("restore", "error", "復元に失敗: ${e.javaClass.simpleName}")
            throw AppException("復元に失敗しました: ${e.message ?: ""}", e)
        } finally {
            // The source stream is closed on success and on every failure path.
            runCatching { input.close() }
        }
    }

    private enum class Placed { WRITTEN, IDENTICAL, CONFLICT }

    /**
     * An existing file with the same hash is left alone and nothing is written. A file with
     * different content stays, and the new copy goes under the conflict folder, so rel "a/b.txt"
     * with stamp S becomes "_meta/restore_conflicts/S/a/b.txt", with parent segments
     * ["_meta","restore_conflicts",S,"a"] and name "b.txt". A directory at the path also stays,
     * and the file goes under the conflict folder the same way.
     */
    private fun placeFile(tree: Uri, relPath: String, tmp: File, sha: String, size: Long, stamp: String): Placed {
        val existing = saf.resolve(tree, relPath)
        val target: String
        var outcome = Placed.WRITTEN
        if (existing != null) {
            val existingSha = if (existing.isDir) null else saf.openInput(existing.uri).use { Hashing.sha256Hex(it).first }
            if (existingSha == sha) return Placed.IDENTICAL
            // 別内容または同名のフォルダ → 上書きしない。履歴用フォルダへ退避する（破壊禁止）。
            target = "_meta/restore_conflicts/$stamp/$relPath"
            outcome = Placed.CONFLICT
        } else {
            target = relPath
        }
        val segments = target.split('/')
        val parentId = saf.ensureDir(tree, segments.dropLast(1))
        val name = segments.last()
        // 同名が途中にあれば消して作り直す（半端な中間ファイルを残さない）
        saf.findChild(tree, parentId, name)?.let { saf.delete(it.uri) }
        val doc = saf.createFile(tree, parentId, name)
        try {
            FileInputStream(tmp).use { fis ->
                saf.openOutput(doc.uri).use {
                    fis.copyTo(it, 1 shl 16)
                    it.flush()
                }
            }
            // Re-reading from the document confirms that the provider stored exactly the spooled
            // bytes.
            val (writtenSha, writtenSize) = saf.openInput(doc.uri).use { Hashing.sha256Hex(it) }
            if (writtenSha != sha || writtenSize != size) {
                throw IOException("書き込み後の検証に失敗しました: $relPath")
            }
            return outcome
        } catch (e: Exception) {
            saf.delete(doc.uri)   // 書き込みや検証に失敗した中途半端なファイルを残さない
            throw e
        }
    }

    /**
     * Collects the stream into memory through ZipSafety.copyLimited with the given byte limit.
     */
    private fun readLimited(input: InputStream, limit: Long): ByteArray {
        val out = ByteArrayOutputStream()
        ZipSafety.copyLimited(input, out, limit)
        return out.toByteArray()
    }

    /**
     * Both export and a non-verifying restore need a configured folder that is still accessible.
     */
    private fun requireTree(): Uri {
        val uri = settings.current.treeUri?.let { Uri.parse(it) } ?: throw AppException("記録フォルダが未設定です。")
        if (!saf.hasAccess(uri)) throw AppException("記録フォルダにアクセスできません。設定からフォルダを選び直してください。")
        return uri
    }

    /**
     * Counts every byte accepted by write calls, for reporting the encrypted archive size.
     */
    private class CountingOutputStream(private val inner: OutputStream) : OutputStream() {
        var count = 0L
            private set

        override fun write(b: Int) {
            inner.write(b)
            count++
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            inner.write(b, off, len)
            count += len
        }

        override fun flush() = inner.flush()

        override fun close() = inner.close()
    }

    companion object {
        /**
         * Reserved entry name; restore treats it as the manifest rather than a user file.
         */
        const val MANIFEST_ENTRY = "_backup/manifest.json"
        private const val MAX_RESTORE_ENTRY_BYTES = 8L shl 30
        private const val MAX_RESTORE_TOTAL_BYTES = 200L shl 30
        private const val MAX_RESTORE_ENTRIES = 200_000
    }
}
