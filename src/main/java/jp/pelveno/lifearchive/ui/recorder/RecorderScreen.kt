/*
 * Draws the voice recording screen from two sources: the shared RecorderState flow supplies the
 * phase, elapsed time, file size, messages and errors, and RecorderViewModel supplies pending
 * audio drafts and recent voice records. Starting a recording goes through a permission chain:
 * first the microphone, then notifications on API 33 and above, and only then
 * RecordingService.start. Stopping is only a request sent to RecorderState. Pending drafts are
 * rescanned on every resume and whenever the phase settles at IDLE. Messages from both sources are
 * shown once in one snackbar and then consumed. The Scaffold body is RecorderScreenContent, which
 * lists the items drawn below.
 */
package jp.pelveno.lifearchive.ui.recorder

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import jp.pelveno.lifearchive.LifeArchiveApp
import jp.pelveno.lifearchive.data.ai.AiService
import jp.pelveno.lifearchive.data.storage.DraftStore
import jp.pelveno.lifearchive.domain.model.RecordSummary
import jp.pelveno.lifearchive.recording.RecorderPhase
import jp.pelveno.lifearchive.recording.RecorderState
import jp.pelveno.lifearchive.recording.RecorderUiState
import jp.pelveno.lifearchive.recording.RecordingService
import jp.pelveno.lifearchive.ui.common.RecordCard

/**
 * 音声記録画面。前面サービス（RecorderState）の状態を表示し、開始/停止を提供する。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecorderScreen(onBack: () -> Unit, onOpenRecord: (String) -> Unit) {
    val context = LocalContext.current
    // The cast throws ClassCastException if the application object is not LifeArchiveApp. The
    // container it yields is the only dependency given to the view model.
    val container = (context.applicationContext as LifeArchiveApp).container
    // viewModel calls this factory only when the owner's store has no RecorderViewModel yet, so
    // the instance survives recomposition and configuration changes. create returns
    // RecorderViewModel whatever modelClass is asked for, so this factory is only passed for that
    // one type.
    val vm: RecorderViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = RecorderViewModel(container) as T
    })

    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // screen stops updating from the service while hidden.
    val rec = RecorderState.state.collectAsStateWithLifecycle()
    val voiceRecords = vm.voiceRecords.collectAsStateWithLifecycle()
    val pending = vm.pending.collectAsStateWithLifecycle()
    val vmMessage by vm.message.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // The flag lives only in the composition through remember, so it returns to false if the
    // composition is recreated.
    val denied = remember { mutableStateOf(false) }
    // A non-null value is the pending item awaiting confirmation, and it makes the discard dialog
    // at the end of this function appear.
    val confirmDiscard = remember { mutableStateOf<DraftStore.PendingAudio?>(null) }

    // 復旧導線：画面表示時（復帰時含む）に走査し、IDLE 収束時に再走査する。
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refreshPending() }
    val phase = rec.value.phase
    // The effect restarts on every phase change but refreshes only when the new phase is IDLE. For
    // RECORDING, then SAVING, then IDLE it refreshes once, after the service has finished. On
    // first composition in IDLE it also runs, next to the ON_RESUME scan.
    LaunchedEffect(phase) {
        if (rec.value.phase == RecorderPhase.IDLE) {
            vm.refreshPending()
        }
    }

    // showSnackbar suspends until the snackbar is dismissed or times out, and only then is the
    // message consumed. If a new message arrives first, the effect is cancelled and restarts with
    // the new text, so the older one is never consumed here.
    LaunchedEffect(rec.value.message) {
        rec.value.message?.let {
            snackbar.showSnackbar(it)
            RecorderState.consumeMessage()
        }
    }
    // Same show-then-clear order as the service message, so a message from the view model is not
    // shown again on recomposition.
    LaunchedEffect(vmMessage) {
        vmMessage?.let { snackbar.showSnackbar(it); vm.clearMessage() }
    }

    // The result is ignored: the service starts whether notifications were granted or refused. The
    // launcher must be registered on every composition, so it is created before any condition.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // 通知許可の可否に関わらず録音を開始する
        RecordingService.start(context)
    }

    // マイク許可後：必要なら通知許可を求め、それ以外はそのまま録音を開始する
    val afterMic = {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // This is the only branch where starting waits for a user answer, on API 33 and above
            // without notification permission.
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            RecordingService.start(context)
        }
    }

    // A grant clears denied, so the error line goes away, and continues the chain. A refusal only
    // sets the flag, and no recording starts.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            denied.value = false
            afterMic()
        } else {
            denied.value = true
        }
    }

    // Example: on API 34, with the microphone granted and notifications not granted, a tap runs
    // afterMic, which shows the notification prompt, and the service starts after either answer.
    val onStart = {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            afterMic()
        } else {
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // This is read once per composition and not observed, so the warning below changes only when
    // the screen recomposes after a grant.
    val notificationsGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("音声記録") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "戻る") } },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        RecorderScreenContent(
            rec, onStart, context, notificationsGranted, pending, vm, voiceRecords, onOpenRecord, denied, confirmDiscard,
        )(padding)
    }

    // The dialog sits outside the Scaffold and draws over it. Only the confirm button calls
    // discardPending, and every path clears confirmDiscard so the dialog closes.
    confirmDiscard.value?.let { audio ->
        AlertDialog(
            onDismissRequest = { confirmDiscard.value = null },
            title = { Text("取り込み失敗分を破棄しますか") },
            text = {
                Text(
                    "破棄すると一時保存済みの録音ファイルを削除します。元に戻すことはできません。"
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    vm.discardPending(audio)
                    confirmDiscard.value = null
                }) { Text("破棄") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDiscard.value = null }) { Text("キャンセル") }
            },
        )
    }
}


/**
 * Intro text and the recorder card. The top spacer and RecorderListFooter stand in for the
 * vertical part of the screen's outer padding.
 */
@Composable
internal fun RecorderHeaderItem(onStart: () -> Unit, context: Context, state: State<RecorderUiState>) {
    val rec by state
    Column {
        Spacer(Modifier.height(16.dp))
        Text("音声としてAIに記録させる", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(
            "録音は前面サービスとして継続し、通知から停止できます。停止するとボイスメモとして取り込まれ、AI分析に進みます。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(16.dp))

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                // Exactly one block is drawn for each phase, so the start button exists only
                // in IDLE and the stop button only in RECORDING.
                when (rec.phase) {
                    RecorderPhase.RECORDING -> {
                        Text("録音中", fontWeight = FontWeight.Medium)
                        Spacer(Modifier.height(4.dp))
                        val elapsed = formatElapsed(rec.elapsedMs)
                        // A null fileName falls back to a generic label, so the line still
                        // renders before the service has named the file.
                        Text(
                            "${rec.fileName ?: "音声ファイル"} / $elapsed / ${AiService.formatBytes(rec.fileSizeBytes)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                        )
                        Spacer(Modifier.height(12.dp))
                        // The UI does not change phase itself. It waits for RecorderState to
                        // report SAVING.
                        Button(
                            onClick = { RecorderState.requestStop() },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("録音を停止") }
                    }
                    RecorderPhase.SAVING -> {
                        Text("録音を停止中", fontWeight = FontWeight.Medium)
                        Spacer(Modifier.height(4.dp))
                        // SAVING has no button, so neither start nor stop can be sent until
                        // the service reports IDLE.
                        Text("記録を分析キューに積んでいます。自動で戻ります。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                    RecorderPhase.IDLE -> {
                        Text("just-in-time録音（一時保存経由）", fontWeight = FontWeight.Medium)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "録音停止後は記録本文としてではなくボイスメモとして保存し、そのまま分析キューに渡して文字起こしと要約を行います。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                        )
                        Spacer(Modifier.height(12.dp))
                        Button(onClick = onStart, modifier = Modifier.fillMaxWidth()) { Text("録音開始") }
                    }
                }

                // The service error is shown in every phase, below whatever the phase block
                // drew.
                rec.message?.takeIf { rec.messageIsError }?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                }
            }
        }
    }
}

@Composable
internal fun RecorderDeniedNotice() {
    Column {
        Spacer(Modifier.height(8.dp))
        Text(
            "マイクの権限が必要です。端末の設定から許可してください。",
            color = MaterialTheme.colorScheme.error,
            fontSize = 12.sp,
        )
    }
}

/**
 * This warning is only informative: onStart still starts recording when notification permission
 * is missing.
 */
@Composable
internal fun RecorderNotificationsHint() {
    Column {
        Spacer(Modifier.height(4.dp))
        Text(
            "通知が許可されていないため、録音中の通知が表示されない場合があります。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }
}

// 保存されずに残った録音がある場合の回収UI。
@Composable
internal fun RecorderPendingHeader() {
    Column {
        Spacer(Modifier.height(12.dp))
        Text("未投入の音声記録があります", fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(4.dp))
        Text(
            "録音停止時の取り込みが失敗したか、録音中にプロセスが終了したため自動投入されなかった音声です。再試行するとAI分析キューに投入します。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }
}

/**
 * Each row's buttons capture their own audio item, so an action targets that draft even if the
 * list changes before the tap. The name and size are read from the pending file itself.
 */
@Composable
internal fun RecorderPendingItem(
    queue: List<DraftStore.PendingAudio>,
    vm: RecorderViewModel,
    confirmDiscard: MutableState<DraftStore.PendingAudio?>,
    idx: Int,
) {
    val audio = queue[idx]
    Column(Modifier.padding(top = 10.dp)) {
        Text(audio.file.name, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        Text(
            AiService.formatBytes(audio.file.length()),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
        )
        Row {
            // Retry saves at once, while discard only sets confirmDiscard and waits for the
            // dialog.
            TextButton(onClick = { vm.savePending(audio) }) { Text("再試行", fontSize = 12.sp) }
            TextButton(onClick = { confirmDiscard.value = audio }) { Text("破棄", fontSize = 12.sp) }
        }
    }
}

@Composable
internal fun RecorderVoiceHeader() {
    Column {
        Spacer(Modifier.height(16.dp))
        Text("最近のボイスメモ", fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(8.dp))
    }
}

/** Stands in place of the cards while there are no voice records. */
@Composable
internal fun RecorderVoiceEmptyNotice() {
    Text("まだボイスメモの記録がありません", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
}

@Composable
internal fun RecorderVoiceItem(summaries: List<RecordSummary>, onOpenRecord: (String) -> Unit, idx: Int) {
    val r = summaries[idx]
    Column {
        RecordCard(r, showVoiceBadge = false, onClick = { onOpenRecord(r.id) })
        // Spacers go only between cards. With three records, only indices 0 and 1 are
        // followed by a gap.
        if (idx != summaries.lastIndex) Spacer(Modifier.height(8.dp))
    }
}

@Composable
internal fun RecorderListFooter() {
    Spacer(Modifier.height(16.dp))
}

/** 経過時間を「分:秒」、1 時間以上は「時:分:秒」で表す。例: 65_000 → "1:05"。 */
internal fun formatElapsed(ms: Long): String {
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}
