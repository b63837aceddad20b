/*
 * Backs a record editor screen. It loads an existing record, or starts a blank form, and exposes
 * each field as Compose state. It also offers a newer unsaved draft for restoration. Once loading
 * ends, a debounced collector writes the form to draft storage whenever it differs from the
 * baseline captured after loading. save and delete cancel that collector before calling the
 * container, and restart it if the call throws.
 */
package jp.pelveno.lifearchive.ui.editor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import jp.pelveno.lifearchive.AppContainer
import jp.pelveno.lifearchive.data.storage.EditorDraft
import jp.pelveno.lifearchive.data.storage.MarkdownStore
import jp.pelveno.lifearchive.domain.model.ArchiveRecord
import jp.pelveno.lifearchive.domain.model.Category
import jp.pelveno.lifearchive.domain.model.Privacy
import jp.pelveno.lifearchive.domain.model.RecordKind
import jp.pelveno.lifearchive.domain.model.Sources
import jp.pelveno.lifearchive.domain.model.Statuses
import jp.pelveno.lifearchive.domain.usecase.SaveRequest
import jp.pelveno.lifearchive.util.Timestamps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop

class EditorViewModel(
    private val c: AppContainer,
    private val recordId: String?,
) : ViewModel() {

    /**
     * Draft storage key: the record id when editing, or the same fixed key that the new-record
     * branch of init reads.
     */
    private val draftKey = recordId ?: "new"

    var title by mutableStateOf("")
    var body by mutableStateOf("")
    var tags by mutableStateOf("")
    var category by mutableStateOf(Category.DAILY)
    var privacy by mutableStateOf(Privacy.PRIVATE)
    var loading by mutableStateOf(true); private set
    var saving by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null)
    var offerDraft by mutableStateOf<EditorDraft?>(null); private set
    var existing by mutableStateOf<ArchiveRecord?>(null); private set

    /**
     * Form state right after loading, before any draft is restored; autosave skips snapshots equal
     * to it.
     */
    private var baseline: EditorSnapshot? = null
    private var autosaveJob: Job? = null

    private fun snapshot() = EditorSnapshot(title, body, tags, category, privacy)

    init {
        viewModelScope.launch {
            val id = recordId
            if (id != null) {
                val r = c.repository.load(id)
                // A failed load still ends loading and starts autosave, so the user can type into
                // an empty form while the error is shown.
                if (r == null) {
                    error = "記録を読み込めませんでした。保存先フォルダの状態を確認してください。"
                    baseline = snapshot()
                    loading = false
                    startAutosave()
                    return@launch
                }
                existing = r
                applyRecord(r)
                val draft = withContext(Dispatchers.IO) { c.drafts.loadEditing(draftKey) }
                // A draft is offered only if it is newer than the record's saved timestamp and its
                // title or body actually differs; a draft that differs only in tags or category is
                // ignored.
                if (draft != null && draft.updatedAt > Timestamps.epochMillis(r.updatedAt) &&
                    (draft.title != r.title || draft.body != r.body)
                ) {
                    offerDraft = draft
                }
            } else {
                // 新規：前回の下書きを確認
                val d = withContext(Dispatchers.IO) { c.drafts.loadEditing("new") }
                // For new records, any draft with non-blank text is offered, regardless of its
                // age.
                if (d != null && (d.title.isNotBlank() || d.body.isNotBlank())) {
                    offerDraft = d
                }
            }
            // The baseline is taken after the record is applied but before any draft restore, so
            // restoring a draft counts as a change and gets autosaved.
            baseline = snapshot()
            loading = false
            startAutosave()
        }
    }

    /**
     * Tags are joined as "a, b" for the text field; a record with no category falls back to INBOX.
     */
    private fun applyRecord(r: ArchiveRecord) {
        title = r.title; body = r.body; tags = r.tags.joinToString(", ")
        privacy = r.privacy; category = r.category ?: Category.INBOX
    }

    fun restoreDraft() {
        val d = offerDraft ?: return
        title = d.title; body = d.body; tags = d.tags
        // An unknown category key keeps the current category, whereas privacy is always taken from
        // the draft key.
        category = Category.fromKey(d.categoryKey) ?: category
        privacy = Privacy.fromKey(d.privacyKey)
        offerDraft = null
    }

    fun discardDraft() {
        offerDraft = null
        viewModelScope.launch(Dispatchers.IO) { c.drafts.deleteEditing(draftKey) }
    }

    /** 変更のたびに下書きを自動保存（デバウンス）。基準から変わっていなければ保存しない。 */
    private fun startAutosave() {
        // Cancelling first keeps a single collector running, even when this is called again after
        // a failed save or delete.
        autosaveJob?.cancel()
        autosaveJob = viewModelScope.launch {
            // drop(1) skips the value snapshotFlow emits on start, and debounce(800) writes only
            // after 800 ms without further edits.
            snapshotFlow { snapshot() }.drop(1).debounce(800).collect { snap ->
                if (snap == baseline) return@collect
                if (snap.title.isBlank() && snap.body.isBlank()) return@collect
                withContext(Dispatchers.IO) {
                    c.drafts.saveEditing(
                        EditorDraft(
                            key = draftKey,
                            title = snap.title, body = snap.body, tags = snap.tags,
                            categoryKey = snap.category.key, privacyKey = snap.privacy.key,
                            updatedAt = System.currentTimeMillis(),
                        )
                    )
                }
            }
        }
    }

    /**
     * Created once per view model, so every save attempt from this screen passes the same id hint.
     */
    private val newId = UUID.randomUUID().toString()

    fun save(onDone: (String) -> Unit) {
        // Ignored while a save is running or the record is still loading.
        if (saving || loading) return
        // A blank title is taken from the first non-blank body line, trimmed and cut to 40
        // characters; for example, a body of "\n  Hello world  \nmore" gives "Hello world".
        val t = title.trim().ifEmpty { body.lineSequence().firstOrNull { it.isNotBlank() }?.trim()?.take(40) ?: "" }
        if (t.isEmpty() && body.isBlank()) {
            error = "タイトルまたは本文を入力してください。"; return
        }
        saving = true; error = null
        viewModelScope.launch {
            try {
                // Stops autosave so that no debounced draft write runs while the record is being
                // saved.
                autosaveJob?.cancel()
                val saved = c.saveRecord.execute(
                    SaveRequest(
                        existing = existing,
                        title = t.ifEmpty { "無題" },
                        body = body,
                        tags = MarkdownStore.parseTagInput(tags),
                        kind = existing?.kind ?: RecordKind.NOTE,
                        source = existing?.source ?: Sources.MANUAL,
                        sourceRef = existing?.sourceRef,
                        privacy = privacy,
                        category = category,
                        status = existing?.status?.takeIf { it != Statuses.EXTERNAL } ?: Statuses.ORIGINAL,
                        sourceRecordId = existing?.sourceRecordId,
                        presetId = newId,
                        draftKey = draftKey,
                    )
                )
                onDone(saved.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message ?: "保存に失敗しました。"
                saving = false
                // The failure path resumes autosave, because the collector was cancelled before
                // the save call.
                startAutosave()
            }
        }
    }

    fun delete(deleteAttachments: Boolean, onDone: () -> Unit) {
        // Only an existing record can be deleted, and nothing runs while another save or delete is
        // in progress.
        val r = existing ?: return
        if (saving) return
        saving = true
        viewModelScope.launch {
            try {
                autosaveJob?.cancel()
                c.repository.delete(r, deleteAttachments)
                // The draft is removed only after the repository delete returns, so a failed
                // delete leaves the draft in place.
                c.drafts.deleteEditing(draftKey)
                onDone()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message ?: "削除に失敗しました。"
                saving = false
                startAutosave()
            }
        }
    }
}
