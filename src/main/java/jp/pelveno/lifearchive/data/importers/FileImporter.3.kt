/*
 * Imports a staged ChatGPT export ZIP by streaming every conversations entry in name order, one
 * conversation at a time. Blank conversations are counted as unreadable, and the rest are either
 * saved or counted as duplicates. The local tallies are added to the shared Counts at the end,
 * along with user-facing notes. After that, the ZIP itself is optionally kept, and the import is
 * marked done under its SHA-256.
 */
package jp.pelveno.lifearchive.data.importers

import java.io.File
import java.util.zip.ZipFile
import jp.pelveno.lifearchive.util.LimitedInputStream

class FileImporter {

    /**
     * Running totals shared across calls; each import adds to them rather than resetting them.
     */
    class Counts {
        var saved = 0
        var duplicates = 0
        val failures = ArrayList<String>()
        val notes = ArrayList<String>()
    }

    suspend fun importChatGptZip(
        c: Candidate,
        opts: ImportOptions,
        counts: Counts,
        onProgress: (String) -> Unit,
    ) {
        // A candidate with no staged file is skipped without touching the counts or marking it
        // done.
        val path = c.stagedPath ?: return
        val staged = File(path)
        var saved = 0
        var dup = 0
        var broken = 0
        ZipFile(staged).use { zip ->
            zip.entries().asSequence()
                .filter { !it.isDirectory && ChatGptZipImporter.isConversationsEntry(it.name) }
                .sortedBy { it.name }
                .forEach { entry ->
                    zip.getInputStream(entry).use { ins ->
                        // 1 エントリあたり最大 2 GiB まで読む
                        val limited = LimitedInputStream(ins, 2_147_483_648L)
                        ChatGptZipImporter.streamConversations(limited) { conv ->
                            if (conv.raw.isBlank()) {
                                broken++
                                return@streamConversations
                            }
                            // A false result is counted as a duplicate, not as a failure.
                            if (saveChatGptConversation(conv, opts)) {
                                saved++
                                onProgress("ChatGPT … 会話 $saved 件を取り込み中…")
                            } else {
                                dup++
                            }
                        }
                    }
                }
        }
        counts.saved += saved
        counts.duplicates += dup
        if (broken > 0) counts.notes.add("${c.displayName}: 読み取れない／空の会話を $broken 件スキップしました")
        counts.notes.add("${c.displayName}: 会話 $saved 件を取り込み、重複 $dup 件をスキップ（画像・音声などの添付は取り込みません）")

        // ZIP 原本も保存する。
        if (opts.keepZipOriginal) {
            val title = "ChatGPT エクスポート ${baseTitle(c.displayName)}"
            val body = "会話 $saved 件を取り込みました。"
            saveZipOriginal(c, staged, opts, title, body)
        }
        // 取り込み完了を記録する。
        markDone("sha256:${c.sha256}", "zip", c.sha256)
    }

}
