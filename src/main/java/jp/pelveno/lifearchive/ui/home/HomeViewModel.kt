/*
 * Exposes home-screen data as StateFlows. Repository counts and recent records are shared flows.
 * Draft, pending-save and pending-audio counts change only when refresh runs. retryPending reruns
 * pending saves and then refreshes, while importUris hands the chosen URIs straight to the import
 * session.
 */
package jp.pelveno.lifearchive.ui.home

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.pelveno.lifearchive.AppContainer
import jp.pelveno.lifearchive.StorageStatus
import jp.pelveno.lifearchive.data.storage.EditorDraft
import jp.pelveno.lifearchive.domain.model.RecordSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class HomeViewModel(private val c: AppContainer) : ViewModel() {

    // 購読者がいなくなって 5 秒後にフローを停止し、回転・再表示にまたがって動きを保つ。
    private val shared = SharingStarted.WhileSubscribed(5_000)

    /**
     * Until the repository's first emission, this flow shows 0.
     */
    val todayCount = c.repository.observeCountToday()
        .stateIn(viewModelScope, shared, 0)
    val totalCount = c.repository.observeCount()
        .stateIn(viewModelScope, shared, 0)
    val unprocessedVoice = c.repository.observeUnprocessedVoice()
        .stateIn(viewModelScope, shared, 0)
    val recent: StateFlow<List<RecordSummary>> = c.repository.observeRecent(8)
        .stateIn(viewModelScope, shared, emptyList())
    val storage: StateFlow<StorageStatus> = c.storageStatus

    private val _drafts = MutableStateFlow<List<EditorDraft>>(emptyList())
    val drafts: StateFlow<List<EditorDraft>> = _drafts

    private val _pendingSaves = MutableStateFlow(0)
    val pendingSaves: StateFlow<Int> = _pendingSaves

    private val _pendingAudio = MutableStateFlow(0)
    val pendingAudio: StateFlow<Int> = _pendingAudio

    /**
     * 未完了の下書き・保存待ち登録の件数・保留中の音声取り込みの件数を読み込む。
     */
    fun refresh() {
        viewModelScope.launch {
            // All three reads run together on the IO dispatcher, and their results are published
            // afterward on viewModelScope, so the three flows update back to back.
            val (d, p, a) = withContext(Dispatchers.IO) {
                Triple(c.drafts.listEditing(), c.saveRecord.pendingJournalCount(), c.drafts.listPendingAudio().size)
            }
            _drafts.value = d
            _pendingSaves.value = p
            _pendingAudio.value = a
        }
    }

    /** 保存待ちの登録を再試行し、その後に件数を読み直す。 */
    fun retryPending() {
        viewModelScope.launch {
            // recoverPending finishes before refresh is called, so the counts are read only after
            // recovery returns.
            c.saveRecord.recoverPending()
            refresh()
        }
    }

    /** 選ばれた URI を取り込みセッションに渡して取り込みを始める。 */
    fun importUris(uris: List<Uri>) {
        // No state here changes, so the counts shown stay the same until the next refresh.
        c.importSession.beginUris(uris)
    }
}
