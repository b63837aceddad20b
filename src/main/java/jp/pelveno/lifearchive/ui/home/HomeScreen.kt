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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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
                // LazyColumn throws on duplicate keys, so draft keys and record ids must stay
                // unique across the whole list.
                items(drafts, key = { it.key }) { draft ->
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
