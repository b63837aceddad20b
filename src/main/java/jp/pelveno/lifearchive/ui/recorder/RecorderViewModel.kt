/*
 * Backs the voice recorder screen by exposing stored voice records, recordings left pending on
 * disk and a one-shot status message. Pending recordings are listed only when refreshPending runs.
 * savePending turns one into a private voice record through the save use case, and discardPending
 * deletes it. Both methods re-list the pending recordings afterwards, and all file work runs on
 * the IO dispatcher.
 */
package jp.pelveno.lifearchive.ui.recorder

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import java.io.File
import jp.pelveno.lifearchive.AppContainer
import jp.pelveno.lifearchive.data.repository.RecordFilter
import jp.pelveno.lifearchive.data.storage.DraftStore
import jp.pelveno.lifearchive.domain.model.Category
import jp.pelveno.lifearchive.domain.model.Privacy
import jp.pelveno.lifearchive.domain.model.RecordKind
import jp.pelveno.lifearchive.domain.model.RecordSummary
import jp.pelveno.lifearchive.domain.model.Sources
import jp.pelveno.lifearchive.domain.model.Statuses
import jp.pelveno.lifearchive.domain.usecase.AttachmentSource
import jp.pelveno.lifearchive.domain.usecase.NewAttachment
import jp.pelveno.lifearchive.domain.usecase.PendingSaveException
import jp.pelveno.lifearchive.domain.usecase.SaveRequest
import jp.pelveno.lifearchive.util.Timestamps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class RecorderViewModel(private val c: AppContainer) : ViewModel() {

    /** Voice-note records. */
    val voiceRecords: StateFlow<List<RecordSummary>> =
        c.repository
            .observeFiltered(RecordFilter(kind = RecordKind.VOICE))
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Stays empty until refreshPending runs, since nothing else writes it.
     */
    private val _pending = MutableStateFlow<List<DraftStore.PendingAudio>>(emptyList())
    /** Pending recordings that were never saved. */
    val pending: StateFlow<List<DraftStore.PendingAudio>> = _pending

    /**
     * Null means there is no message; it is set after each save attempt and stays set until
     * clearMessage is called.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    fun refreshPending() {
        viewModelScope.launch {
            _pending.value = withContext(Dispatchers.IO) { c.drafts.listPendingAudio() }
        }
    }

    fun clearMessage() {
        _message.value = null
    }

    /**
     * Saves an orphaned in-progress recording, adopting the original start time so
     * the record reflects when the note was taken.
     */
    fun savePending(p: DraftStore.PendingAudio) {
        viewModelScope.launch {
            try {
                // Without a recorded start time, the file's last-modified time is used instead,
                // formatted the same way.
                val startedAt =
                    p.startedAt ?: Timestamps.format(Timestamps.fromEpochMillis(p.file.lastModified()))
                c.saveRecord.execute(voiceMemoRequest(p.file, startedAt, Statuses.RECOVERED))
                // The file is removed only after execute returns, so on a generic failure it stays
                // pending and can be saved again.
                withContext(Dispatchers.IO) { c.drafts.deletePendingAudio(p.file) }
                _message.value = "録音を保存しました。"
            } catch (e: PendingSaveException) {
                // A PendingSaveException also removes the file and reports the exception's own
                // message.
                withContext(Dispatchers.IO) { c.drafts.deletePendingAudio(p.file) }
                _message.value = e.message
            } catch (e: CancellationException) {
                throw e // never swallow structured-concurrency cancellation
            } catch (e: Exception) {
                _message.value = e.message ?: "保存に失敗しました。"
            }
            // Runs after every outcome except cancellation, so the list drops any deleted file.
            refreshPending()
        }
    }

    fun discardPending(p: DraftStore.PendingAudio) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { c.drafts.deletePendingAudio(p.file) }
            refreshPending()
        }
    }
}

/**
 * The VOICE record for an audio [file] recorded from [startedAt]; [status] tells a memo saved on stop
 * from one recovered later. Both RecordingService and savePending save through it.
 */
internal fun voiceMemoRequest(file: File, startedAt: String, status: String): SaveRequest {
    // If the string cannot be parsed, the current time is used, but only for the
    // attachment's file name.
    val at = Timestamps.parse(startedAt) ?: Timestamps.now()
    return SaveRequest(
        existing = null,
        title = "録音 ${Timestamps.display(startedAt)}",
        body = "",
        tags = emptyList(),
        kind = RecordKind.VOICE,
        source = Sources.VOICE,
        privacy = Privacy.PRIVATE,
        category = Category.VOICE,
        status = status,
        createdAt = startedAt,
        newAttachments = listOf(
            NewAttachment(
                source = AttachmentSource.LocalFile(file),
                displayName = "録音_${Timestamps.compactStamp(at)}.m4a",
                mime = "audio/mp4",
            )
        ),
    )
}
