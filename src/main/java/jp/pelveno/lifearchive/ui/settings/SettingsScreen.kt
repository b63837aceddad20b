/*
 * Builds the settings screen, which shows the record folder and its usage, the AI and masking
 * switches and terms, backup export/restore/verify actions with their progress and report, and an
 * optional log list, all driven by a
 * SettingsViewModel whose four state flows are collected here. Switches and text fields pass each
 * edit straight to the view model. Backup actions share one passphrase dialog: restore and verify
 * pick a file first and then ask for the passphrase, while export asks for the passphrase first
 * and then for a save location. Between those steps the chosen URI or passphrase waits in
 * remembered state until the next callback uses or clears it.
 */
package jp.pelveno.lifearchive.ui.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import jp.pelveno.lifearchive.LifeArchiveApp
import jp.pelveno.lifearchive.R
import jp.pelveno.lifearchive.data.ai.AiService
import jp.pelveno.lifearchive.data.repository.ReindexStatus
import jp.pelveno.lifearchive.util.Timestamps

/**
 * Minimum passphrase length, checked only when creating an export; for example, a seven-character
 * passphrase keeps the OK button disabled.
 */
private const val MIN_PASSPHRASE = 8

/**
 * Settings screen entry point; onBack is wired to the top bar arrow, and onChangeFolder runs when
 * the change-folder button is pressed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onChangeFolder: () -> Unit,
) {
    val ctx = LocalContext.current
    // The cast throws ClassCastException if the application object is not a LifeArchiveApp, so
    // this screen depends on that application class.
    val app = ctx.applicationContext as LifeArchiveApp
    val container = app.container
    // viewModel() returns the instance already held by the current ViewModelStoreOwner, so this
    // factory runs only the first time and the container is captured only then.
    val vm: SettingsViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                SettingsViewModel(container) as T
        },
    )
    // Lifecycle-aware collection stops while the screen is below STARTED, so the values shown here
    // are the latest ones emitted while the screen was visible.
    val settings by vm.settings.collectAsStateWithLifecycle()
    val storage by vm.storage.collectAsStateWithLifecycle()
    val reindex by vm.reindex.collectAsStateWithLifecycle()
    val logs by vm.logs.collectAsStateWithLifecycle()

    // Snackbar host state kept across recompositions and passed to the Scaffold's snackbarHost
    // slot.
    val snack = remember { SnackbarHostState() }

    // 画面復帰時に状態を再取得する
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refresh() }

    // The effect restarts each time the reindex status value changes, so every transition into
    // Finished triggers one refresh.
    LaunchedEffect(reindex) {
        // Reading the delegated state once into a local gives the type check a single, stable
        // value.
        val st = reindex
        if (st is ReindexStatus.Finished) vm.refresh()
    }

    // Seeded only on first composition; afterwards it keeps the user's raw text, including blank
    // lines and spaces that the list sent to the view model omits.
    var termsText by remember {
        mutableStateOf(settings.maskTerms.joinToString("\n"))
    }
    var showLogs by remember { mutableStateOf(false) }
    // Non-null means the passphrase dialog is showing; the value chooses between the export and
    // restore/verify flows.
    var passMode by remember { mutableStateOf<BackupMode?>(null) }
    // Holds the file picked for restore or verify until the dialog's OK or Cancel consumes it.
    var pendingRestoreUri by remember { mutableStateOf<Uri?>(null) }
    // Holds the export passphrase between the dialog and the save-location result.
    var pendingExportPass by remember { mutableStateOf<CharArray?>(null) }
    // Set by each restore button before the picker opens, then copied into passMode once a file is
    // chosen.
    var restoreMode by remember { mutableStateOf(BackupMode.VERIFY) }

    // エクスポート: ファイル保存先を選ばせる（パスフレーズ確定後）
    val createBackupLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        val pass = pendingExportPass
        // Cleared before use, so a later picker result can never pick up this passphrase again.
        pendingExportPass = null
        // Both are needed: a null uri means the save picker was cancelled, and a null pass means
        // no passphrase is pending.
        if (uri != null && pass != null) {
            vm.export(uri, pass)
        } else {
            // On cancel, the pending characters are overwritten with NUL so the array no longer
            // holds the passphrase.
            pass?.let { java.util.Arrays.fill(it, '\u0000') }
        }
    }
    // 復元: バックアップファイルを選ばせ、選択後にパスフレーズを尋ねる
    val openBackupLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            // A null uri (picker cancelled) leaves the state unchanged and no dialog opens.
            pendingRestoreUri = uri
            // Opens the dialog in whichever mode the pressed button set, VERIFY or RESTORE.
            passMode = restoreMode
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.destination_settings)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snack) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                text = stringResource(R.string.settings_section_storage),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
            )
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Falls back to the unknown label while folderName is null (no folder, or the
                // lookup failed).
                Text(
                    text = stringResource(
                        R.string.settings_folder,
                        vm.folderName ?: stringResource(R.string.common_unknown),
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = stringResource(R.string.settings_indexed, vm.indexed),
                    style = MaterialTheme.typography.bodySmall,
                )
                // The usage line appears once loadUsage has measured the folder;
                // AiService.formatBytes turns the byte count into text.
                vm.usage?.let { u ->
                    Text(
                        text = stringResource(
                            R.string.settings_storage_usage,
                            u.fileCount,
                            AiService.formatBytes(u.totalBytes),
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                TextButton(onClick = { vm.loadUsage() }, enabled = !vm.usageBusy) {
                    Text(
                        stringResource(
                            if (vm.usageBusy) R.string.settings_load_usage_running
                            else R.string.settings_load_usage,
                        ),
                    )
                }
                Button(
                    onClick = onChangeFolder,
                    shape = RoundedCornerShape(8.dp),
                ) { Text(stringResource(R.string.settings_change_folder)) }
                // Disabled while a reindex is Running, so this button cannot send a second request
                // until the status changes.
                TextButton(onClick = { vm.startReindex() }, enabled = reindex !is ReindexStatus.Running) {
                    Text(
                        stringResource(
                            if (reindex is ReindexStatus.Running) R.string.settings_reindex_running
                            else R.string.settings_reindex,
                        ),
                    )
                }
            }

            Text(
                text = stringResource(R.string.settings_section_security),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
            )
            // Each switch shows a settings value and passes the new state straight to its
            // view-model setter; the switch follows only once settings emits the change.
            SwitchRow(
                label = stringResource(R.string.settings_ai_enabled),
                checked = settings.aiEnabled,
                onChange = vm::setAiEnabled,
            )
            SwitchRow(
                label = stringResource(R.string.settings_mask_email),
                checked = settings.maskEmail,
                onChange = vm::setMaskEmail,
            )
            SwitchRow(
                label = stringResource(R.string.settings_mask_phone),
                checked = settings.maskPhone,
                onChange = vm::setMaskPhone,
            )
            SwitchRow(
                label = stringResource(R.string.settings_mask_numbers),
                checked = settings.maskLongNumbers,
                onChange = vm::setMaskNumbers,
            )
            Text(
                stringResource(R.string.settings_mask_terms),
                style = MaterialTheme.typography.labelMedium,
            )
            // On each edit the raw text is kept as typed and the view model stores its trimmed,
            // non-blank lines; for example, "foo\n  bar \n\n" stores ["foo", "bar"].
            OutlinedTextField(
                value = termsText,
                onValueChange = { v ->
                    termsText = v
                    vm.setMaskTerms(v)
                },
                modifier = Modifier.fillMaxWidth(),
                minLines = 2,
                label = { Text(stringResource(R.string.settings_mask_terms_hint)) },
            )

            Text(
                text = stringResource(R.string.settings_section_backup),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Both restore buttons open the same picker with any MIME type; only restoreMode
                // differs between them.
                Button(
                    onClick = {
                        restoreMode = BackupMode.VERIFY
                        openBackupLauncher.launch(arrayOf("*/*"))
                    },
                    shape = RoundedCornerShape(8.dp),
                    modifier = Modifier.weight(1f),
                ) { Text(stringResource(R.string.settings_restore_verify)) }
                Button(
                    onClick = {
                        restoreMode = BackupMode.RESTORE
                        openBackupLauncher.launch(arrayOf("*/*"))
                    },
                    shape = RoundedCornerShape(8.dp),
                    modifier = Modifier.weight(1f),
                ) { Text(stringResource(R.string.settings_restore)) }
            }
            // エクスポートもパスフレーズモーダルを通してから保存先を選ばせる。
            Button(
                onClick = {
                    passMode = BackupMode.EXPORT
                },
                shape = RoundedCornerShape(8.dp),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.settings_export)) }

            Text(
                text = stringResource(R.string.settings_restore_caution),
                style = MaterialTheme.typography.labelSmall,
            )
            // Shown in the error color to set the security notice apart from the plain caution
            // text above it.
            Text(
                text = stringResource(R.string.settings_backup_security_notice),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.error,
            )

            // While a backup job runs, its latest progress message shows under a moving bar.
            if (vm.backupBusy) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Text(vm.backupProgress, style = MaterialTheme.typography.bodySmall)
            }
            // The report of the last job (or a failed usage lookup) stays until dismissed; a
            // failure is shown in the error color.
            vm.backupReport?.let { report ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(
                            report,
                            style = MaterialTheme.typography.bodySmall,
                            color = if (vm.backupFailed) MaterialTheme.colorScheme.error
                            else MaterialTheme.colorScheme.onSurface,
                        )
                        TextButton(onClick = { vm.dismissReport() }) {
                            Text(stringResource(R.string.settings_backup_dismiss))
                        }
                    }
                }
            }

            Text(
                text = stringResource(R.string.settings_section_logs),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
            )
            // Toggles the log list; the logs are collected in either case, and this only controls
            // whether they are drawn.
            TextButton(onClick = { showLogs = !showLogs }) {
                Text(stringResource(R.string.settings_show_logs))
            }
            if (showLogs) {
                if (logs.isEmpty()) {
                    Text(
                        stringResource(R.string.settings_logs_empty),
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // One line per entry in the form "[status] time event: message".
                        logs.forEach { e ->
                            Text(
                                text =
                                    "[${e.status}] ${Timestamps.display(e.at)} " +
                                        "${e.event}: ${e.message}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }

    // パスフレーズ入力モーダル（VERIFY / RESTORE / EXPORT 共通）
    passMode?.let { mode ->
        PassphraseDialog(
            mode = mode,
            onDismiss = {
                passMode = null
                pendingRestoreUri = null
            },
            onOk = { pass ->
                passMode = null
                when (mode) {
                    // The save location is asked for only after a passphrase has passed the
                    // dialog's checks.
                    BackupMode.EXPORT -> {
                        pendingExportPass = pass
                        // BASIC_ISO_DATE gives the local date as eight digits with no separators,
                        // so the suggested name is LifeArchive_ plus those digits plus .labk.
                        val stamp =
                            LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)
                        createBackupLauncher.launch("LifeArchive_$stamp.labk")
                    }
                    BackupMode.VERIFY, BackupMode.RESTORE -> {
                        // The URI is read and cleared together so each selection is used at most
                        // once.
                        val uri = pendingRestoreUri
                        pendingRestoreUri = null
                        if (uri != null) {
                            // The boolean argument is true for VERIFY and false for RESTORE; both
                            // go through the same restore call.
                            vm.restore(uri, pass, mode == BackupMode.VERIFY)
                        } else {
                            // With no file pending, the passphrase is not used and is zero-filled
                            // instead.
                            java.util.Arrays.fill(pass, '\u0000')
                        }
                    }
                }
            },
        )
    }
}

/**
 * A label that takes the remaining width, followed by a switch at the end of the row, both
 * centered vertically.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * バックアップ（エクスポート/復元/検証）のパスフレーズを要求するモーダル。
 * EXPORT のときは最低文字数と「確認」入力の一致も検証する。
 * 復元/検証ではパスフレーズの長さを制限しない。
 */
@Composable
private fun PassphraseDialog(
    mode: BackupMode,
    onDismiss: () -> Unit,
    onOk: (CharArray) -> Unit,
) {
    // Both fields start empty each time the dialog enters composition, because passMode going to
    // null removes it.
    var pass by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    val creating = mode == BackupMode.EXPORT
    // Both checks are false outside EXPORT, so restore and verify accept any non-empty passphrase.
    val tooShort = creating && pass.length < MIN_PASSPHRASE
    // A mismatch is any difference at all, including an empty confirm field against a filled
    // passphrase.
    val mismatch = creating && pass != confirm
    // Tapping outside the dialog or pressing Cancel runs the same onDismiss, which also clears any
    // pending restore URI.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = pass.isNotEmpty() && !tooShort && !mismatch,
                onClick = {
                    val chars = pass.toCharArray()
                    onOk(chars)
                },
            ) { Text(stringResource(R.string.common_ok)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) }
        },
        title = {
            Text(
                when (mode) {
                    BackupMode.EXPORT -> "バックアップのパスフレーズ"
                    BackupMode.VERIFY -> "検証：パスフレーズを入力"
                    BackupMode.RESTORE -> "復元：パスフレーズを入力"
                },
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The requirements card and confirm field appear only when creating an export.
                if (creating) {
                    Card {
                        Text(
                            stringResource(R.string.settings_passphrase_requirements),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                OutlinedTextField(
                    value = pass,
                    onValueChange = { pass = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.settings_passphrase_enter)) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                if (creating) {
                    // The error flag and message wait until something is typed in confirm, so an
                    // empty field is not marked red even though OK stays disabled.
                    OutlinedTextField(
                        value = confirm,
                        onValueChange = { confirm = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.settings_passphrase_confirm)) },
                        supportingText = {
                            if (mismatch && confirm.isNotEmpty()) {
                                Text(stringResource(R.string.settings_passphrase_mismatch))
                            }
                        },
                        isError = confirm.isNotEmpty() && mismatch,
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                }
            }
        },
    )
}
