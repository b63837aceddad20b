/*
 * Builds the home screen: it gets a HomeViewModel from the app container, collects its state
 * flows, and lays out one scrolling column whose sections appear only when their data calls for
 * them. Navigation is left to the callback parameters. The screen itself only refreshes the view
 * model on resume and starts imports from the document picker. Sections keep a fixed order:
 * warnings, pending work, drafts, stats, actions, then recent records.
 */
package jp.pelveno.lifearchive.ui.home

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import jp.pelveno.lifearchive.LifeArchiveApp
import jp.pelveno.lifearchive.StorageStatus
import jp.pelveno.lifearchive.data.storage.EditorDraft
import jp.pelveno.lifearchive.domain.model.RecordSummary
import jp.pelveno.lifearchive.ui.common.Banner
import jp.pelveno.lifearchive.ui.common.RecordCard

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onNewNote: () -> Unit,
    onRecord: () -> Unit,
    onOpenList: () -> Unit,
    onOpenRecord: (String) -> Unit,
    onSettings: () -> Unit,
    onResumeDraft: (String) -> Unit,
    onImportStarted: () -> Unit,
    onReselectFolder: () -> Unit,
) {
    // The cast requires the application class to be LifeArchiveApp; with any other class it throws
    // ClassCastException.
    val container = (LocalContext.current.applicationContext as LifeArchiveApp).container
    // viewModel() calls the factory only when the current owner has no HomeViewModel yet, so the
    // container is injected once and the same instance survives recomposition and configuration
    // changes.
    val vm: HomeViewModel =
        viewModel(
            factory = object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    HomeViewModel(container) as T
            },
        )
    // collectAsStateWithLifecycle stops collecting below STARTED, so these values update only
    // while the screen is visible.
    val today by vm.todayCount.collectAsStateWithLifecycle()
    val total by vm.totalCount.collectAsStateWithLifecycle()
    val unprocessed by vm.unprocessedVoice.collectAsStateWithLifecycle()
    val recent by vm.recent.collectAsStateWithLifecycle()
    val storage by vm.storage.collectAsStateWithLifecycle()
    val drafts by vm.drafts.collectAsStateWithLifecycle()
    val pendingSaves by vm.pendingSaves.collectAsStateWithLifecycle()
    val pendingAudio by vm.pendingAudio.collectAsStateWithLifecycle()

    // 画面復帰時に再読み込みする
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refresh() }

    // 選択したファイルを取り込む
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        if (uris.isNotEmpty()) {
            // The import is queued before onImportStarted runs, and an empty result, as from a
            // cancelled picker, does neither.
            vm.importUris(uris)
            onImportStarted()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { HomeTopBarTitle() },
                actions = { SettingsActions(onSettings) },
            )
        },
    ) { inner ->
        LazyColumn(
            modifier = Modifier
                .padding(inner)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Only these two statuses show the warning with the reselect action. Every other
            // status adds no item.
            if (storage == StorageStatus.LOST || storage == StorageStatus.NOT_CONFIGURED) {
                item { StorageWarning(storage, onReselectFolder) }
            }
            // For example, 3 pending saves adds the row, while 0 hides it. The same holds for
            // pending audio.
            if (pendingSaves > 0) item { PendingSaves(vm, pendingSaves) }
            if (pendingAudio > 0) item { PendingAudio(onRecord, pendingAudio) }
            if (drafts.isNotEmpty()) {
                item { DraftsHeader() }
                // LazyColumn throws on duplicate keys. An edit's draft key is its record's id,
                // which a recent row also uses, so draft keys carry a prefix.
                items(drafts, key = { "draft-" + it.key }) { draft ->
                    DraftItem(draft, onResumeDraft)
                }
            }
            item { StatsRow(today, unprocessed) }
            item { QuickActions(onNewNote, onOpenList, onRecord, picker, total) }
            item { RecentHeader() }
            // The recent header is always shown. When the list is empty, the placeholder takes the
            // place of the rows that items() would add.
            if (recent.isEmpty()) {
                item { RecentEmpty() }
            }
            items(recent, key = { it.id }) { record ->
                RecordItem(record, onOpenRecord)
            }
            item { RecentFooter() }
        }
    }
}

/**
 * The modifier goes on the Card, so callers set its size or weight. Inside, the label sits above
 * the larger value.
 */
@Composable
private fun SummaryCard(label: String, value: String, modifier: Modifier = Modifier) {
    Card(modifier = modifier) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(label, style = MaterialTheme.typography.labelMedium)
            Text(value, style = MaterialTheme.typography.headlineSmall)
        }
    }
}

@Composable
private fun HomeTopBarTitle() {
    Text("LifeArchive")
}

@Composable
private fun SettingsActions(onSettings: () -> Unit) {
    IconButton(onClick = onSettings) {
        Icon(Icons.Default.Settings, contentDescription = "設定")
    }
}

/** Called only for LOST and NOT_CONFIGURED; the wording tells the two apart. */
@Composable
private fun StorageWarning(storage: StorageStatus, onReselectFolder: () -> Unit) {
    Banner(
        if (storage == StorageStatus.LOST) {
            "記録フォルダにアクセスできません。同じフォルダを選び直してください。記録は消えていません。"
        } else {
            "記録フォルダがまだ選ばれていません。"
        },
        isWarning = true,
        actionLabel = "フォルダを選ぶ",
        onAction = onReselectFolder,
    )
}

/** The retry action reruns the interrupted saves through the view model, which then recounts. */
@Composable
private fun PendingSaves(vm: HomeViewModel, count: Int) {
    Banner(
        "保存が完了していない記録が ${count} 件あります。",
        isWarning = true,
        actionLabel = "再試行",
        onAction = { vm.retryPending() },
    )
}

/** Pending recordings are handled on the recorder screen, so the action opens it. */
@Composable
private fun PendingAudio(onRecord: () -> Unit, count: Int) {
    Banner(
        "記録になっていない録音が ${count} 件あります。",
        isWarning = true,
        actionLabel = "確認する",
        onAction = onRecord,
    )
}

@Composable
private fun DraftsHeader() {
    Text(
        "書きかけの下書き",
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(top = 12.dp),
    )
}

/** DraftItemContent draws the row; the resume callback is handed the draft's key. */
@Composable
private fun LazyItemScope.DraftItem(draft: EditorDraft, onResumeDraft: (String) -> Unit) {
    DraftItemContent(listOf(draft)) { onResumeDraft(it.key) }.invoke(this, 0)
}

@Composable
private fun StatsRow(today: Int, unprocessed: Int) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SummaryCard("今日の記録", "${today}件", Modifier.weight(1f))
        SummaryCard("未処理の音声", "${unprocessed}件", Modifier.weight(1f))
    }
}

/** HomeActionsItem lays out the buttons; total is handed over as State so its label follows it. */
@Composable
private fun LazyItemScope.QuickActions(
    onNewNote: () -> Unit,
    onOpenList: () -> Unit,
    onRecord: () -> Unit,
    picker: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
    total: Int,
) {
    val totalState = rememberUpdatedState(total)
    HomeActionsItem(onNewNote, onOpenList, onRecord, picker, totalState).invoke(this)
}

@Composable
private fun RecentHeader() {
    Text(
        "最近の記録",
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
    )
}

@Composable
private fun RecentEmpty() {
    Text(
        "まだ記録がありません。「新規メモ」から始めましょう。",
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** A tap opens the record through OpenRecordAction, which passes its id. */
@Composable
private fun RecordItem(record: RecordSummary, onOpenRecord: (String) -> Unit) {
    Column(modifier = Modifier.padding(vertical = 2.dp)) {
        RecordCard(record, showVoiceBadge = true, onClick = OpenRecordAction(onOpenRecord, record))
    }
}

@Composable
private fun RecentFooter() {
    Column {
        Text(
            "すべての記録は「一覧を見る」から検索できます。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 8.dp),
        )
        Spacer(Modifier.height(24.dp))
    }
}
