/*
 * Imports one raw ChatGPT conversation as a record and updates the caller's shared broken, skipped
 * and imported counters. A conversation that fails to parse or has no messages counts as broken.
 * One whose key was already imported counts as skipped.
 */
package jp.pelveno.lifearchive.data.importers

import jp.pelveno.lifearchive.domain.model.Category
import jp.pelveno.lifearchive.domain.model.RecordKind
import jp.pelveno.lifearchive.domain.model.Sources
import jp.pelveno.lifearchive.domain.usecase.SaveRequest
import jp.pelveno.lifearchive.util.Hashing
import jp.pelveno.lifearchive.util.Timestamps

import kotlin.jvm.internal.Ref

internal suspend fun FileImporter.importChatGptConversation(
    raw: Map<String, Any?>,
    opts: ImportOptions,
    broken: Ref.IntRef,
    skipped: Ref.IntRef,
    imported: Ref.IntRef,
    onProgress: (String) -> Unit,
) {
    val conv = ChatGptZipImporter.parseConversation(raw)
    if (conv == null || conv.messages.isEmpty()) {
        broken.element++; return
    }
    // The key includes the update time, so an edited conversation gets a new key and is imported
    // again. A missing update time becomes 0.
    val key = "chatgpt:${conv.id}:${conv.updateTime?.toLong() ?: 0L}"
    if (isDuplicate(key)) { skipped.element++; return }

    val body = ChatGptZipImporter.toMarkdownBody(conv)
    saveRecord.execute(
        SaveRequest(
            null,
            conv.title,
            body,
            (opts.tags + "ChatGPT").distinct(),
            RecordKind.CHATGPT,
            Sources.CHATGPT,
            key,
            opts.privacy,
            Category.CHATGPT,
            createdAt = conv.createTime?.let { Timestamps.format(Timestamps.fromEpochSeconds(it)) },
        ),
    )
    val h = Hashing.sha256Hex(body)
    // This runs only after the save returns, so a save that throws leaves the key unmarked.
    markDone(key, "chatgpt", h)
    imported.element++
    if (imported.element % 10 == 0) onProgress("ChatGPT: ${imported.element} 件取り込み済み")
}
