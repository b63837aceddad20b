/*
 * Shows the import confirmation screen for the import session held in the app container, rendering
 * whatever the session's state flow currently holds. The screen keeps no state of its own: toggles
 * go through session.toggle, the import starts with session.run, and each change returns
 * through the state flow and redraws the screen. One of five views is shown: the finished report,
 * an analysis spinner, running progress, an empty or error message, or the candidate list.
 * CandidateRow draws each candidate and ReportView draws the result.
 */
package jp.pelveno.lifearchive.ui.share

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import jp.pelveno.lifearchive.data.ai.AiService
import jp.pelveno.lifearchive.data.importers.Candidate
import jp.pelveno.lifearchive.data.importers.CandidateType
import jp.pelveno.lifearchive.data.importers.ImportReport
import jp.pelveno.lifearchive.ui.common.Banner
import jp.pelveno.lifearchive.ui.common.appContainer

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImportConfirmScreen(
    onClose: () -> Unit,
    onOpenRecords: () -> Unit
) {
    val container = appContainer()
    val session = container.importSession
    val uiState by session.state.collectAsStateWithLifecycle()
    // Counts only candidates that are both selected and importable, so a selected but
    // non-importable candidate never enables the import button or the text-based AI banner.
    val selected = uiState.candidates.filter { it.selected && it.importable }
    val hasZip = selected.any { it.type == CandidateType.ZIP }
    val hasText = selected.any { it.type == CandidateType.TEXT }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("取り込み") },
                navigationIcon = { OutlinedButton(onClick = onClose) { Text("閉じる") } }
            )
        }
    ) { inner ->
        val report = uiState.report
        // The branches are tested in order, so a non-null report wins even if analyzing or running
        // is still true, and analyzing wins over running.
        when {
            report != null -> ReportView(report = report, onOpenRecords = onOpenRecords, onClose = onClose, modifier = Modifier.padding(inner))
            uiState.analyzing -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(inner)
                    .padding(16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator()
                Spacer(Modifier.height(12.dp))
                Text("内容を確認しています…（大きなファイルは時間がかかります）")
            }
            uiState.running -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(inner)
                    .padding(16.dp),
                verticalArrangement = Arrangement.Center
            ) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(12.dp))
                // ifBlank falls back to the default message when statusMessage is empty or only
                // whitespace.
                Text(uiState.statusMessage.ifBlank { "取り込んでいます…" })
                Spacer(Modifier.height(8.dp))
                Text(
                    "この画面を閉じても取り込みは続きます。途中で止まった場合は、同じファイルをもう一度取り込めば続きから処理されます（重複は自動で飛ばします）。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            uiState.candidates.isEmpty() -> Column(
                modifier = Modifier
                    .padding(inner)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // An error replaces the "nothing to import" message rather than appearing beside
                // it.
                uiState.errorMessage?.let { Banner(it, isError = true) } ?: Text("取り込める内容がありませんでした。")
                OutlinedButton(onClick = onClose) { Text("閉じる") }
            }
            else -> LazyColumn(
                modifier = Modifier
                    .padding(inner)
                    .padding(horizontal = 16.dp)
            ) {
                item {
                    uiState.errorMessage?.let { Banner(it, isError = true) }
                }
                // Rows are keyed by candidate id, which keeps each row's identity across toggles;
                // ids must be unique, because LazyColumn rejects duplicate keys.
                items(uiState.candidates, key = { it.id }) { item ->
                    CandidateRow(item, onToggle = { if (item.importable) session.toggle(item.id) })
                }
                item {
                    // Because toggle flips a candidate's selection, only importable candidates not
                    // yet selected are passed to it; already selected ones are left alone. For
                    // example, with three importable candidates of which one is selected, toggle
                    // is called twice.
                    TextButton(
                        onClick = { uiState.candidates.filter { it.importable && !it.selected }.forEach { session.toggle(it.id) } }
                    ) { Text("すべて選択") }
                }
                // hasZip gates the note on a selected importable ZIP, while the note's wording
                // depends on the count of all selected ZIP candidates.
                if (hasZip) {
                    item {
                        val zipFiles = uiState.candidates.filter { it.selected && it.type == CandidateType.ZIP }.size
                        // With two or more selected ZIPs the note includes the count; one gives
                        // the short wording; zero shows nothing.
                        val zipNote = when {
                            zipFiles >= 2 -> "ZIP ${zipFiles}件は展開して取り込みます。"
                            zipFiles == 1 -> "ZIPは展開して取り込みます。"
                            else -> null
                        }
                        zipNote?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    }
                }
                val waiting = uiState.waitingAiJob
                // The waiting AI job banner appears only when a selected importable candidate is
                // text.
                if (waiting != null && hasText) {
                    item {
                        Banner("AI処理待ち: ${waiting.id}")
                    }
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The import button is enabled only while at least one importable
                        // candidate is selected.
                        Button(
                            onClick = { session.run() },
                            enabled = selected.isNotEmpty()
                        ) {
                            Text("取り込む")
                        }
                        OutlinedButton(onClick = onClose) { Text("閉じる") }
                    }
                }
            }
        }
    }
}

@Composable
private fun CandidateRow(c: Candidate, onToggle: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = c.importable, onClick = onToggle)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The checkbox shows as checked only when the candidate is importable, so a non-importable
        // candidate never appears checked even if its selected flag is set.
        Checkbox(
            checked = c.selected && c.importable,
            onCheckedChange = { onToggle() },
            enabled = c.importable
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(c.displayName, style = MaterialTheme.typography.titleSmall)
            val meta = buildString {
                append(c.type.label)
                // Size is appended only when positive, so a zero or negative size leaves just the
                // type label and the duplicate marker.
                if (c.size > 0) append("  ・  ").append(AiService.formatBytes(c.size))
                if (c.duplicate) append("  ・  取り込み済み")
            }
            Text(meta, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The preview keeps the first 140 characters, replaces newlines with spaces, and is
            // capped at two lines.
            c.text?.let { Text(it.take(140).replace('\n', ' '), style = MaterialTheme.typography.bodySmall, maxLines = 2) }
            c.note?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
            // Duplicates show the reminder whether selected or not.
            if (c.duplicate) {
                Text(
                    "同じ内容を以前に取り込んでいます。選び直せばもう一度保存できます。",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

@Composable
private fun ReportView(report: ImportReport, onOpenRecords: () -> Unit, onClose: () -> Unit, modifier: Modifier) {
    // The caller's modifier carries the scaffold's inner padding, and horizontal padding is added
    // on top of it.
    LazyColumn(
        modifier = modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        item { Text("取り込み結果") }
        // The notes and failures sections, headings included, are emitted only when their lists
        // are non-empty.
        if (report.notes.isNotEmpty()) {
            item { Text("メモ", style = MaterialTheme.typography.titleSmall) }
            items(report.notes) { note -> Text(note) }
        }
        if (report.failures.isNotEmpty()) {
            item { Text("失敗", style = MaterialTheme.typography.titleSmall) }
            items(report.failures) { line -> Text(line) }
            // The spacer separates the failures list from the buttons and appears only when there
            // are failures.
            item { Spacer(Modifier.height(8.dp)) }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Opening the records is left to the caller's callback; the report view itself
                // does not clear the session.
                Button(onClick = onOpenRecords) { Text("記録を開く") }
                OutlinedButton(onClick = onClose) { Text("閉じる") }
            }
        }
    }
}
