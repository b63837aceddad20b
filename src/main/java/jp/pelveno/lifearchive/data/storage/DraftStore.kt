/*
 * Keeps app-private directories for editor drafts, save journals, staging and pending audio, and
 * stores drafts and journals as small JSON files in one drafts directory. The "edit-" and "save-"
 * name prefixes tell the two kinds apart. Every write goes through writeAtomic, so a reader finds
 * either the previous file or the complete new one. Readers skip files that are missing or fail to
 * parse rather than throwing. Each pending .m4a recording can have a same-named .json sidecar:
 * writeSidecar creates it, listPendingAudio reads it and deletePendingAudio removes it with the
 * audio.
 */
package jp.pelveno.lifearchive.data.storage

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * 下書きストア（二重構造の下書き）。
 *
 * 1. ドラフトmd    : 記録作成/編集の未保存状態。
 * 2. 下書きJSON    : 保存内容を内部ストレージへ一時保存する安全網。
 *
 * 音声は pendingAudioDir に一時保存し、writeSidecar で録音開始日時の
 * JSONを音声ファイルと並置する。
 */
class DraftStore(context: Context) {
    /**
     * Each directory is created on construction, and the mkdirs result is ignored, so a directory
     * that already exists is fine.
     */
    private val draftsDir = File(context.filesDir, "drafts").apply { mkdirs() }
    private val stagingBase = File(context.filesDir, "staging").apply { mkdirs() }
    val pendingAudioDir = File(context.filesDir, "pending_audio").apply { mkdirs() }
    val importCacheDir = File(context.cacheDir, "import").apply { mkdirs() }

    // ---- ドラフトmd（編集再開用） ----

    fun saveEditing(d: EditorDraft) {
        val json = JSONObject()
            .put("key", d.key)
            .put("title", d.title)
            .put("body", d.body)
            .put("tags", d.tags)
            .put("category", d.categoryKey)
            .put("privacy", d.privacyKey)
            .put("updated_at", d.updatedAt)
        // Keys pass through safe before becoming file names, so loadEditing and deleteEditing must
        // build the name the same way to find this file.
        writeAtomic(File(draftsDir, "edit-${safe(d.key)}.json"), json.toString())
    }

    fun loadEditing(key: String): EditorDraft? = readEditing(File(draftsDir, "edit-${safe(key)}.json"))

    fun deleteEditing(key: String) {
        File(draftsDir, "edit-${safe(key)}.json").delete()
    }

    /**
     * Drafts that vanish or fail to parse are dropped by readEditing, and the newest updatedAt
     * comes first.
     */
    fun listEditing(): List<EditorDraft> = draftsDir
        .listFiles { f -> f.name.startsWith("edit-") && f.name.endsWith(".json") }
        .orEmpty()
        .mapNotNull { readEditing(it) }
        .sortedByDescending { it.updatedAt }

    private fun readEditing(f: File): EditorDraft? {
        if (!f.exists()) return null
        return try {
            // A missing "key" makes getString throw, and the whole draft is then treated as
            // absent. The other fields default to an empty string or 0.
            val o = JSONObject(f.readText(Charsets.UTF_8))
            EditorDraft(
                key = o.getString("key"),
                title = o.optString("title"),
                body = o.optString("body"),
                tags = o.optString("tags"),
                categoryKey = o.optString("category"),
                privacyKey = o.optString("privacy"),
                updatedAt = o.optLong("updated_at"),
            )
        } catch (e: Exception) {
            null
        }
    }

    // ---- 下書きJSON（保存途中の安全網） ----

    @Throws(IOException::class)
    fun saveJournal(recordId: String, json: String) {
        writeAtomic(File(draftsDir, "save-${safe(recordId)}.json"), json)
    }

    fun deleteJournal(recordId: String) {
        File(draftsDir, "save-${safe(recordId)}.json").delete()
    }

    /**
     * Each pair is the record_id stored inside the JSON together with the raw text. The id is
     * taken from the content, not the file name, and files without a record_id are skipped.
     */
    fun listJournals(): List<Pair<String, String>> = draftsDir
        .listFiles { f -> f.name.startsWith("save-") && f.name.endsWith(".json") }
        .orEmpty()
        .mapNotNull { f ->
            try {
                val text = f.readText(Charsets.UTF_8)
                JSONObject(text).getString("record_id") to text
            } catch (e: Exception) {
                null
            }
        }

    // ---- staging ----

    fun stagingDir(recordId: String): File = File(stagingBase, safe(recordId)).apply { mkdirs() }

    fun deleteStaging(recordId: String) {
        File(stagingBase, safe(recordId)).deleteRecursively()
    }

    // ---- pending_audio ----

    /** 残っている音声と、可能なら録音開始日時（サイドカーJSON）を返す */
    data class PendingAudio(val file: File, val startedAt: String?)

    /**
     * Files are sorted by name so the order is stable. A missing, unreadable or blank started_at
     * gives null.
     */
    fun listPendingAudio(): List<PendingAudio> = pendingAudioDir
        .listFiles { f -> f.isFile && f.name.endsWith(".m4a") }
        .orEmpty()
        .sortedBy { it.name }
        .map { PendingAudio(it, readSidecar(it)) }

    @Throws(IOException::class, JSONException::class)
    fun writeSidecar(audio: File, startedAt: String) {
        // For "a.m4a" the sidecar is "a.json" in the same directory, and readSidecar and
        // deletePendingAudio derive the same name.
        val sidecar = File(audio.parentFile, audio.name.removeSuffix(".m4a") + ".json")
        writeAtomic(sidecar, JSONObject().put("started_at", startedAt).toString())
    }

    fun deletePendingAudio(audio: File) {
        audio.delete()
        File(audio.parentFile, audio.name.removeSuffix(".m4a") + ".json").delete()
    }

    private fun readSidecar(audio: File): String? = try {
        val sidecar = File(audio.parentFile, audio.name.removeSuffix(".m4a") + ".json")
        if (sidecar.exists()) {
            JSONObject(sidecar.readText(Charsets.UTF_8)).optString("started_at").ifBlank { null }
        } else {
            null
        }
    } catch (e: Exception) {
        null
    }

    /**
     * Any character other than a letter, digit, underscore, dot or hyphen becomes an underscore,
     * so "rec 1/a" becomes "rec_1_a".
     */
    private fun safe(s: String) = s.replace(Regex("[^A-Za-z0-9_.-]"), "_")

    /** 原子的書き込み: 一時ファイルへ書き込み fsync してから rename する */
    private fun writeAtomic(target: File, text: String) {
        // The temp file sits beside the target, so the rename stays within one directory. The sync
        // is best effort and its failure is ignored.
        val tmp = File(target.parentFile, target.name + ".tmp")
        FileOutputStream(tmp).use { fos ->
            fos.write(text.toByteArray(Charsets.UTF_8))
            fos.flush()
            runCatching { fos.fd.sync() }
        }
        // If the first rename fails, the target is deleted and the rename is tried once more. A
        // second failure throws IOException.
        if (!tmp.renameTo(target)) {
            // rename 失敗時は既存を消してやり直す
            target.delete()
            if (!tmp.renameTo(target)) throw IOException("下書きを保存できません: ${target.name}")
        }
    }
}
