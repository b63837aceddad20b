/*
 * Holds the screen state for one archive record chosen by recordId. load fetches the record, then
 * resolves its attachment paths to URIs off the main thread. Derived records and AI jobs are
 * observed as flows. Edit history is listed, viewed and restored through the save use case. The AI
 * flow runs openAi, optionally setMask, then approve, which hands an Intent to the caller's share
 * callback; importAiResult later saves the reply. Failures surface through the writable message
 * field.
 */
package jp.pelveno.lifearchive.ui.records

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import jp.pelveno.lifearchive.AppContainer
import jp.pelveno.lifearchive.data.ai.AiOperation
import jp.pelveno.lifearchive.data.ai.AiPreview
import jp.pelveno.lifearchive.data.ai.AiService
import jp.pelveno.lifearchive.data.ai.MaskOptions
import jp.pelveno.lifearchive.data.local.AiJobEntity
import jp.pelveno.lifearchive.data.repository.HistoryEntry
import jp.pelveno.lifearchive.data.storage.AppSettings
import jp.pelveno.lifearchive.domain.model.ArchiveRecord
import jp.pelveno.lifearchive.domain.model.Category
import jp.pelveno.lifearchive.domain.model.RecordSummary
import jp.pelveno.lifearchive.domain.model.Statuses
import jp.pelveno.lifearchive.domain.usecase.SaveRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.withContext

/**
 * The UI reads these snapshot-state properties directly; only message and extraConsent can be
 * written from outside.
 */
class RecordDetailViewModel(
    private val c: AppContainer,
    private val recordId: String,
) : ViewModel() {

    var record by mutableStateOf<ArchiveRecord?>(null); private set
    var loading by mutableStateOf(true); private set
    var attachmentUris by mutableStateOf<Map<String, Uri>>(emptyMap()); private set
    var message by mutableStateOf<String?>(null)

    /**
     * Upstream queries stay active for five seconds after the last collector leaves, so a brief
     * gap in collection does not restart them.
     */
    private val keep = SharingStarted.WhileSubscribed(5_000)
    val derived: StateFlow<List<RecordSummary>> =
        c.repository.observeDerived(recordId).stateIn(viewModelScope, keep, emptyList())
    val jobs: StateFlow<List<AiJobEntity>> =
        c.db.auxDao().observeAiJobs(recordId).stateIn(viewModelScope, keep, emptyList())
    val settings: StateFlow<AppSettings> = c.settings.state

    var history by mutableStateOf<List<HistoryEntry>?>(null); private set
    var historyView by mutableStateOf<Pair<HistoryEntry, ArchiveRecord?>?>(null); private set

    var aiOp by mutableStateOf<AiOperation?>(null); private set
    var preview by mutableStateOf<AiPreview?>(null); private set
    var maskOptions by mutableStateOf(MaskOptions()); private set
    var extraConsent by mutableStateOf(false)
    var aiBusy by mutableStateOf(false); private set

    /**
     * loading turns false before attachments resolve, so the record can show while attachmentUris
     * is still empty; a missing record leaves the map empty.
     */
    fun load() {
        viewModelScope.launch {
            val r = c.repository.load(recordId)
            record = r
            loading = false
            attachmentUris = if (r == null) emptyMap() else withContext(Dispatchers.IO) { resolveAttachments(r) }
        }
    }

    private fun resolveAttachments(r: ArchiveRecord): Map<String, Uri> {
        // Attachments are located under the configured tree URI; without one, none can be
        // resolved.
        val tree = c.settings.current.treeUri?.let { Uri.parse(it) } ?: return emptyMap()
        val map = HashMap<String, Uri>()
        r.attachments.forEach { a ->
            try {
                // Each attachment is resolved on its own and keyed by its stored path; one that is
                // missing or throws is simply absent from the map.
                c.saf.resolve(tree, a.path)?.uri?.let { map[a.path] = it }
            } catch (e: Exception) { }
        }
        return map
    }

    /**
     * onDone runs only after the repository delete returns; cancellation is rethrown so scope
     * teardown is not reported as a failure.
     */
    fun delete(withAttachments: Boolean, onDone: () -> Unit) {
        val r = record ?: return
        viewModelScope.launch {
            try { c.repository.delete(r, withAttachments); onDone() }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { message = e.message ?: "削除に失敗しました。" }
        }
    }

    // 編集履歴
    fun loadHistory() {
        viewModelScope.launch { history = c.repository.history(recordId) }
    }
    fun showHistory(e: HistoryEntry) {
        // The paired record is null when that version cannot be read.
        viewModelScope.launch { historyView = e to c.repository.readHistory(e) }
    }
    fun closeHistoryView() { historyView = null }
    /**
     * Restoring saves the old title, body and tags as a new edit of the current record, so the
     * pre-restore content also stays in history.
     */
    fun restore(e: HistoryEntry) {
        val cur = record ?: return
        viewModelScope.launch {
            try {
                val old = c.repository.readHistory(e)
                if (old == null) { message = "この版を読み込めませんでした。"; return@launch }
                // Metadata comes from the current record; a status of "external" or null becomes
                // "original", any other status is kept, and a null category falls back to DAILY.
                c.saveRecord.execute(
                    SaveRequest(
                        existing = cur,
                        title = old.title,
                        body = old.body,
                        tags = old.tags,
                        kind = cur.kind,
                        source = cur.source,
                        sourceRef = cur.sourceRef,
                        privacy = cur.privacy,
                        category = cur.category ?: Category.DAILY,
                        status = (if (cur.status == Statuses.EXTERNAL) null else cur.status) ?: Statuses.ORIGINAL,
                        sourceRecordId = cur.sourceRecordId,
                    ),
                )
                historyView = null
                message = "この版に戻しました（戻す前の内容も履歴に残っています）。"
                // Reloads both so the screen and the history list reflect the new save.
                load(); loadHistory()
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { message = e.message ?: "戻せませんでした。" }
        }
    }

    // アプリ分離型AI
    fun openAi(op: AiOperation) {
        val r = record ?: return
        aiOp = op
        extraConsent = false
        // Consent and mask options are reset on each open, so choices from an earlier operation do
        // not carry over.
        maskOptions = MaskOptions.from(c.settings.current)
        buildPreview(r)
    }
    fun setMask(o: MaskOptions) {
        maskOptions = o
        record?.let { buildPreview(it) }
    }
    /**
     * Does nothing without an active operation; if the preview cannot be built, the whole AI flow
     * closes.
     */
    private fun buildPreview(r: ArchiveRecord) {
        val op = aiOp ?: return
        try { preview = c.ai.buildPreview(r, op, maskOptions) }
        catch (e: Exception) { preview = null; aiOp = null; message = e.message ?: "送信内容を作れませんでした。" }
    }
    fun closeAi() { preview = null; aiOp = null }
    fun approve(share: (Intent) -> Boolean) {
        val p = preview ?: return
        // aiBusy blocks a second approval while one is running and is cleared in finally even on
        // failure.
        if (aiBusy) return
        aiBusy = true
        viewModelScope.launch {
            try {
                val (jobId, intent) = c.ai.approveAndBuildIntent(p)
                // share returns false when no app accepts the Intent; the job just registered is
                // then cancelled so it does not stay waiting.
                if (!share(intent)) {
                    c.ai.cancelJob(jobId)
                    message = "共有できるアプリが見つかりませんでした。"
                } else {
                    message = "共有しました。AIアプリの回答は、この画面の「回答を取り込む」から保存できます。"
                }
                // On an exception this is skipped, so the preview stays open for another try.
                closeAi()
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { message = e.message ?: "共有に失敗しました。" }
            finally { aiBusy = false }
        }
    }
    fun cancelJob(id: String) { viewModelScope.launch { c.ai.cancelJob(id) } }

    fun importAiResult(op: AiOperation, text: String, onDone: (String) -> Unit) {
        val r = record ?: return
        viewModelScope.launch {
            try {
                // Links the reply to the first job of the same operation still waiting for a
                // shared answer; with none, a null job id is passed.
                val jobId = jobs.value.firstOrNull {
                    it.state == AiService.STATE_WAITING && it.operation == op.key
                }?.id
                val saved = c.ai.saveResult(jobId, r, op, text)
                message = "別ファイルとして保存しました（原本は変更していません）。"
                // onDone receives the id of the newly saved record, not the original.
                onDone(saved.id)
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { message = e.message ?: "取り込めませんでした。" }
        }
    }
}
