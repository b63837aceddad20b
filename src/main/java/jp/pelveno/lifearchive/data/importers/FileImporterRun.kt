/*
 * Imports the chosen candidates off the main thread and returns an ImportReport. Each selected,
 * importable candidate is announced through onProgress and then passed, by its type, to a matching
 * importer. All importers add into one shared Counts, which becomes the report at the end. If one
 * candidate fails, the failure is recorded and the loop moves on to the next.
 */
package jp.pelveno.lifearchive.data.importers

import java.io.File
import java.util.concurrent.CancellationException

import jp.pelveno.lifearchive.domain.model.Category
import jp.pelveno.lifearchive.domain.model.RecordKind

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 選択済みかつ取り込み可能な候補を種別ごとに取り込み、結果をログに残す。
 * ステージングファイルは成否にかかわらず削除する。
 */
internal suspend fun FileImporter.runSelected(
    candidates: List<Candidate>,
    onProgress: (message: String) -> Unit,
    opts: ImportOptions,
): ImportReport = withContext(Dispatchers.IO) {
    // Every importer mutates this one accumulator, so its totals cover the whole run.
    val counts = FileImporter.Counts()
    val targets = candidates.filter { it.selected && it.importable }

    for (c in targets) {
        onProgress(c.displayName)
        try {
            when (c.type) {
                CandidateType.TEXT -> importSharedText(c, opts, counts)
                CandidateType.MARKDOWN, CandidateType.PLAIN -> importTextFile(c, opts, counts)
                CandidateType.AUDIO -> importSingle(
                    c, opts, counts, RecordKind.VOICE, Category.VOICE,
                    "音声: ${baseTitle(c.displayName)}",
                )
                CandidateType.IMAGE -> importSingle(
                    c, opts, counts, RecordKind.IMPORT, Category.INBOX,
                    baseTitle(c.displayName),
                )
                CandidateType.OTHER -> importSingle(
                    c, opts, counts, RecordKind.IMPORT, Category.INBOX,
                    baseTitle(c.displayName),
                )
                CandidateType.CHATGPT_ZIP -> importChatGptZip(c, opts, counts, onProgress)
                CandidateType.ZIP -> importGenericZip(c, opts, counts, onProgress)
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation stops the loop instead of being counted as an ordinary
            // failure below.
            throw e
        } catch (e: Exception) {
            // Falls back to the exception class name when there is no message, e.g. "a.zip:
            // IOException".
            counts.failures += "${c.displayName}: ${e.message ?: e.javaClass.simpleName}"
            logger.log(
                event = "import",
                status = "error",
                message = "${c.type.label}の取り込みに失敗: ${e.javaClass.simpleName}",
            )
        } finally {
            // Also runs on cancellation; a null stagedPath means there is nothing to delete.
            c.stagedPath?.let { File(it).delete() }
        }
    }
    // A run with only duplicates or failures writes no "ok" entry.
    if (counts.saved > 0) {
        logger.log(
            event = "import",
            status = "ok",
            message = "${counts.saved} 件を取り込み（重複スキップ ${counts.duplicates}）",
        )
    }
    ImportReport(counts.saved, counts.duplicates, counts.failures, counts.notes)
}
