/*
 * Item builders for the record detail list: the header with the record's metadata, the body
 * chunks, the attachment rows that open a file in another app, and the history rows that open a
 * saved version.
 */
package jp.pelveno.lifearchive.ui.records

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import jp.pelveno.lifearchive.data.ai.AiService
import jp.pelveno.lifearchive.data.repository.HistoryEntry
import jp.pelveno.lifearchive.domain.model.ArchiveRecord
import jp.pelveno.lifearchive.domain.model.AttachmentRef
import jp.pelveno.lifearchive.ui.common.Banner
import jp.pelveno.lifearchive.ui.common.RecordTypeBadge
import jp.pelveno.lifearchive.util.Timestamps

internal object RecordDetailItems {

    /**
     * Title, times, kind, category, privacy and tags. A record derived from another one links
     * back to its source through onOpenRecord.
     */
    @Composable
    fun header(rec: ArchiveRecord, onOpenRecord: (String) -> Unit, scope: LazyItemScope) {
        with(scope) {
            Column(modifier = Modifier.fillParentMaxWidth().padding(vertical = 8.dp)) {
                Text(rec.title, style = MaterialTheme.typography.headlineSmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RecordTypeBadge(rec.kind)
                    Text(
                        " ${rec.category?.label ?: ""} ・ ${rec.privacy.label}",
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                Text(
                    "作成 ${Timestamps.display(rec.createdAt)} ・ 更新 ${Timestamps.display(rec.updatedAt)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (rec.tags.isNotEmpty()) {
                    Text(rec.tags.joinToString(" ") { "#$it" }, style = MaterialTheme.typography.labelMedium)
                }
                if (rec.externallyModified) {
                    Banner("アプリの外で変更されています。")
                }
                val source = rec.sourceRecordId
                if (source != null) {
                    TextButton(onClick = { onOpenRecord(source) }) { Text("元の記録を開く") }
                }
            }
        }
    }

    /** One text block per chunk; the text can be selected and copied. */
    fun body(chunks: List<String>): @Composable LazyItemScope.(Int) -> Unit = { i ->
        SelectionContainer {
            Text(chunks[i], style = MaterialTheme.typography.bodyLarge)
        }
    }

    /**
     * Each row is numbered by its place in the list. The open button is off until the view model
     * has resolved the attachment's URI; with no app to view the file, the view model's message
     * says so.
     */
    fun attachments(
        list: List<AttachmentRef>,
        context: Context,
        vm: RecordDetailViewModel,
    ): @Composable LazyItemScope.(AttachmentRef) -> Unit = { a ->
        val uri = vm.attachmentUris[a.path]
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("${list.indexOf(a) + 1}. ${a.name}", style = MaterialTheme.typography.bodyMedium)
                Text(
                    "${a.mime} ・ ${AiService.formatBytes(a.size)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            TextButton(
                enabled = uri != null,
                onClick = {
                    val intent = Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, a.mime.ifBlank { "*/*" })
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    try {
                        context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        vm.message = "このファイルを開けるアプリが見つかりませんでした。"
                    }
                },
            ) { Text("開く") }
        }
    }

    /** Entries come newest first; a tap loads that version for viewing and restore. */
    fun histories(
        h: List<HistoryEntry>,
        vm: RecordDetailViewModel,
    ): @Composable LazyItemScope.(HistoryEntry) -> Unit = { e ->
        TextButton(onClick = { vm.showHistory(e) }) {
            Text(
                "${h.indexOf(e) + 1}. ${e.name}（${AiService.formatBytes(e.size)}）",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
