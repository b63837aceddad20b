/*
 * The record detail screen: a Scaffold around RecordDetailContent, with back, edit and delete in
 * the top bar and the view model's message in a banner at the bottom. Dialogs drawn over it show
 * a chosen history version with restore, the AI share preview with its masking switches and
 * consent, and the import of an AI app's reply. The record is loaded again on every resume, so an
 * edit shows on return from the editor.
 */
package jp.pelveno.lifearchive.ui.records

import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import jp.pelveno.lifearchive.data.ai.AiOperation
import jp.pelveno.lifearchive.data.ai.AiPreview
import jp.pelveno.lifearchive.data.ai.AiService
import jp.pelveno.lifearchive.ui.common.Banner
import jp.pelveno.lifearchive.ui.common.BackNavigationIcon
import jp.pelveno.lifearchive.ui.common.DeleteDialog
import jp.pelveno.lifearchive.ui.common.appContainer

/** 記録の詳細画面。関連記録と取り込んだ AI の回答は onOpenRelated で別の詳細として開く。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordDetailScreen(
    recordId: String,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onDeleted: () -> Unit,
    onOpenRelated: (String) -> Unit,
) {
    // The context is captured by the share lambda below and also passed to RecordDetailContent, so
    // activities are started from this composition's context.
    val context = LocalContext.current
    // The container reaches the view model only through the factory below, and viewModel calls
    // that factory only when no view model yet exists for this key.
    val container = appContainer()
    // Keyed by record id, so each detail on the back stack keeps its own view model.
    val vm: RecordDetailViewModel = viewModel(
        key = "detail-$recordId",
        factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because create is generic. This factory returns a
            // RecordDetailViewModel whatever class is requested.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                RecordDetailViewModel(container, recordId) as T
        },
    )
    // The flows are kept as State objects rather than unwrapped with by, so RecordDetailContent
    // receives the State itself. Collection pauses while the lifecycle is below STARTED.
    val derived = vm.derived.collectAsStateWithLifecycle()
    val settings = vm.settings.collectAsStateWithLifecycle()
    val jobs = vm.jobs.collectAsStateWithLifecycle()
    // Both flags are handed to RecordDetailContent as MutableState so that it can set them.
    // showImport drives the import dialog at the end of this function, while historyOpen is only
    // passed on and is not read here.
    val showImport = remember { mutableStateOf(false) }
    val historyOpen = remember { mutableStateOf(false) }
    // Only this flag is delegated with by, because nothing outside this function reads or writes
    // it.
    var confirmDelete by remember { mutableStateOf(false) }

    // The effect also fires on the first resume, so this call doubles as the initial load. Coming
    // back from the editor or from another app resumes the screen again and reloads the record.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.load() }

    // The chooser goes to startActivity; false tells the view model that nothing could take it.
    val share: (Intent) -> Boolean = { intent ->
        try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            // Only ActivityNotFoundException is turned into false; any other exception from
            // startActivity leaves the lambda.
            false
        }
    }

    // The record is copied to a local so that the null checks below smart-cast, and the top bar,
    // the content and the delete dialog all use the same value. While it is null, edit and delete
    // are hidden.
    val rec = vm.record
    // The Scaffold passes its inner padding to the content lambda. RecordDetailContent returns a
    // function, which is invoked here with that padding.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("記録の詳細") },
                navigationIcon = { BackNavigationIcon(onBack) },
                actions = {
                    if (rec != null) {
                        IconButton(onClick = onEdit) {
                            Icon(Icons.Default.Edit, contentDescription = "編集")
                        }
                        // Tapping delete only raises the dialog flag; nothing is removed until
                        // DeleteDialog confirms.
                        IconButton(onClick = { confirmDelete = true }) {
                            Icon(Icons.Default.Delete, contentDescription = "削除")
                        }
                    }
                },
            )
        },
        bottomBar = {
            vm.message?.let {
                Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    // Closing sets vm.message to null, so the let body is skipped and the whole
                    // bottom bar disappears.
                    Banner(it, actionLabel = "閉じる", onAction = { vm.message = null })
                }
            }
        },
    ) { inner ->
        RecordDetailContent(
            vm = vm,
            rec = rec,
            onOpenRecord = onOpenRelated,
            context = context,
            derived = derived,
            settings = settings,
            jobs = jobs,
            onBack = onBack,
            showImport = showImport,
            historyOpen = historyOpen,
        ).invoke(inner)
    }

    // If rec becomes null while confirmDelete is true, the dialog is hidden but the flag stays
    // set. The dialog then shows again once a record is loaded.
    if (confirmDelete && rec != null) {
        // The flag is cleared before vm.delete runs, so the dialog closes at once. onDeleted is
        // handed to the view model, which decides when to leave the screen.
        DeleteDialog(
            targetLabel = rec.title,
            hasAttachments = rec.attachments.isNotEmpty(),
            onConfirm = { withAttachments ->
                confirmDelete = false
                vm.delete(withAttachments, onDeleted)
            },
            onDismiss = { confirmDelete = false },
        )
    }

    // 履歴の版を表示し、この版に戻せるようにする。
    vm.historyView?.let { (entry, old) ->
        AlertDialog(
            onDismissRequest = { vm.closeHistoryView() },
            title = { Text("以前の版（${entry.name}）") },
            text = {
                Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
                    // A null old means the version could not be read. The restore button below is
                    // disabled in exactly this case, because its enabled check is old != null.
                    if (old == null) {
                        Text("この版を読み込めませんでした。")
                    } else {
                        // The title and body sit inside a column capped at 400 dp with vertical
                        // scrolling, so a long body scrolls inside the dialog rather than
                        // stretching it.
                        Text(old.title, fontWeight = FontWeight.SemiBold)
                        Text(old.body, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { vm.restore(entry) }, enabled = old != null) { Text("この版に戻す") }
            },
            dismissButton = {
                TextButton(onClick = { vm.closeHistoryView() }) { Text("閉じる") }
            },
        )
    }

    // A non-null preview opens the share dialog. share is passed along so that approve can launch
    // the chooser and learn whether any app accepted it.
    vm.preview?.let { AiPreviewDialog(it, vm, share) }

    // On import, the dialog is hidden first and then importAiResult runs. Its callback receives
    // the new record's id, which opens as a related detail.
    if (showImport.value) {
        AiReplyImportDialog(
            onDismiss = { showImport.value = false },
            onImport = { op, text ->
                showImport.value = false
                vm.importAiResult(op, text) { newId -> onOpenRelated(newId) }
            },
        )
    }
}

/**
 * Shows what will be shared: warnings, sizes, the masking switches (text only, audio cannot be
 * masked) and the exact text. Approve stays off while the extra consent a preview needs is not
 * given, or while an approval runs.
 */
@Composable
private fun AiPreviewDialog(p: AiPreview, vm: RecordDetailViewModel, share: (Intent) -> Boolean) {
    // mask is read once per composition. Each switch calls setMask with a copy that changes one
    // field, so the other two fields keep their values from this snapshot.
    val mask = vm.maskOptions
    AlertDialog(
        onDismissRequest = { vm.closeAi() },
        title = { Text("${p.operation.label}をAIアプリに依頼") },
        text = {
            Column(
                Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Each warning gets its own warning-coloured banner; with no warnings, nothing is
                // drawn here.
                p.warnings.forEach { Banner(it, isWarning = true) }
                Text("共有先: ${p.provider}", style = MaterialTheme.typography.bodySmall)
                // The summary line shows the character count, the byte size formatted by
                // formatBytes, and the number of masked matches, for example "送信: 120文字 ／ … ／ 伏せ字
                // 2件".
                Text(
                    "送信: ${p.sentChars}文字 ／ ${AiService.formatBytes(p.sentBytes)} ／ 伏せ字 ${p.maskedCount}件",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(p.costNote, style = MaterialTheme.typography.bodySmall)
                // The switches appear only when the preview has no audio. For an audio preview
                // they are hidden.
                if (p.audio == null) {
                    MaskSwitch("メールアドレスを伏せる", mask.email) { vm.setMask(mask.copy(email = it)) }
                    MaskSwitch("電話番号を伏せる", mask.phone) { vm.setMask(mask.copy(phone = it)) }
                    MaskSwitch("長い数字を伏せる", mask.longNumbers) { vm.setMask(mask.copy(longNumbers = it)) }
                }
                Text("送信する内容", style = MaterialTheme.typography.labelLarge)
                Text(p.shareText, style = MaterialTheme.typography.bodySmall)
                // The checkbox writes vm.extraConsent, which gates the share button. With
                // needsExtraConsent true and consent false, the button is off. While aiBusy is
                // true, the button is off whatever the consent.
                if (p.needsExtraConsent) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = vm.extraConsent, onCheckedChange = { vm.extraConsent = it })
                        Text("内容を確認し、外部のAIアプリへ共有することに同意します", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { vm.approve(share) },
                enabled = !vm.aiBusy && (!p.needsExtraConsent || vm.extraConsent),
            ) { Text("共有する") }
        },
        dismissButton = {
            TextButton(onClick = { vm.closeAi() }) { Text("やめる") }
        },
    )
}

/**
 * The label takes the remaining width through weight(1f), which pushes the switch to the end of
 * the row. onChange receives the switch's new value.
 */
@Composable
private fun MaskSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** The reply pasted from the AI app is saved for the chosen operation; blank text cannot be saved. */
@Composable
private fun AiReplyImportDialog(onDismiss: () -> Unit, onImport: (AiOperation, String) -> Unit) {
    // The operation starts as SUMMARY and the text starts empty. Both are remembered only while
    // the dialog is composed, so they reset each time showImport turns false and the dialog is
    // opened again.
    var op by remember { mutableStateOf(AiOperation.SUMMARY) }
    var text by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("AIの回答を取り込む") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip is shown per AiOperation entry. Selection is single: tapping a chip
                // replaces op.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (o in AiOperation.entries) {
                        FilterChip(selected = op == o, onClick = { op = o }, label = { Text(o.label) })
                    }
                }
                // The confirm button stays off while the text is blank; for example, "   " cannot
                // be imported. Non-blank text is passed to onImport exactly as typed, without
                // trimming.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    label = { Text("回答を貼り付け") },
                    minLines = 5,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onImport(op, text) }, enabled = text.isNotBlank()) { Text("取り込む") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("キャンセル") }
        },
    )
}
