/*
 * Smaller pieces of the record detail list: section titles, related-record cards, the AI action
 * buttons, AI ledger rows with cancel, and the split of a long body into list items.
 */
package jp.pelveno.lifearchive.ui.records

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import jp.pelveno.lifearchive.data.ai.AiOperation
import jp.pelveno.lifearchive.data.ai.AiService
import jp.pelveno.lifearchive.data.local.AiJobEntity
import jp.pelveno.lifearchive.domain.model.ArchiveRecord
import jp.pelveno.lifearchive.domain.model.RecordSummary
import jp.pelveno.lifearchive.domain.usecase.AttachmentLayout
import jp.pelveno.lifearchive.ui.common.RecordCard
import jp.pelveno.lifearchive.util.Timestamps

/** Largest number of characters one body item holds. */
private const val BODY_CHUNK_CHARS = 2000

/**
 * Splits the body at line ends into items of at most BODY_CHUNK_CHARS characters, so a long body
 * is laid out lazily. A single longer line is cut at that length. A blank body gives no items.
 */
internal fun chunkBody(body: String): List<String> {
    if (body.isBlank()) return emptyList()
    val chunks = mutableListOf<String>()
    val current = StringBuilder()
    for (line in body.lines().flatMap { if (it.isEmpty()) listOf(it) else it.chunked(BODY_CHUNK_CHARS) }) {
        if (current.isNotEmpty() && current.length + 1 + line.length > BODY_CHUNK_CHARS) {
            chunks += current.toString()
            current.clear()
        }
        if (current.isNotEmpty()) current.append('\n')
        current.append(line)
    }
    if (current.isNotBlank()) chunks += current.toString()
    return chunks
}

@Composable
internal fun SectionTitle(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
    )
}

@Composable
internal fun DerivedCard(d: RecordSummary, onOpen: () -> Unit) {
    Column(modifier = Modifier.padding(vertical = 2.dp)) {
        RecordCard(d, showVoiceBadge = true, onClick = onOpen)
    }
}

/**
 * With AI sharing off in settings only a hint shows. Otherwise summary is offered for every
 * record and transcription only for a record with an audio attachment; onImport opens the reply
 * import.
 */
@Composable
internal fun RecordActionsBar(
    rec: ArchiveRecord,
    vm: RecordDetailViewModel,
    hasAi: Boolean,
    onImport: () -> Unit,
) {
    if (!hasAi) {
        Text(
            "外部のAIアプリへの共有はオフです。設定でオンにすると使えます。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        return
    }
    val hasAudio = rec.attachments.any { AttachmentLayout.isAudio(it.mime, it.name) }
    Column {
        Row {
            OutlinedButton(onClick = { vm.openAi(AiOperation.SUMMARY) }, modifier = Modifier.padding(end = 8.dp)) {
                Text("${AiOperation.SUMMARY.label}を依頼")
            }
            if (hasAudio) {
                OutlinedButton(onClick = { vm.openAi(AiOperation.TRANSCRIPTION) }) {
                    Text("${AiOperation.TRANSCRIPTION.label}を依頼")
                }
            }
        }
        TextButton(onClick = onImport) { Text("回答を取り込む") }
    }
}

/** Only a job still waiting for its reply can be cancelled. */
@Composable
internal fun JobRow(job: AiJobEntity, onCancel: () -> Unit) {
    val op = AiOperation.entries.firstOrNull { it.key == job.operation }?.label ?: job.operation
    val state = when (job.state) {
        AiService.STATE_WAITING -> "回答待ち"
        AiService.STATE_COMPLETED -> "完了"
        AiService.STATE_CANCELLED -> "取り消し"
        else -> job.state
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text("$op ・ $state", style = MaterialTheme.typography.bodyMedium)
            Text(
                "${Timestamps.display(job.requestedAt)} ・ ${job.sentChars}文字" +
                    if (job.masked) " ・ 伏せ字あり" else "",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (job.state == AiService.STATE_WAITING) {
            TextButton(onClick = onCancel) { Text("取り消す") }
        }
    }
}
