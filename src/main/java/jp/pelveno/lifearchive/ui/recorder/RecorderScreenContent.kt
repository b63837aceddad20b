/*
 * Builds the recorder screen's scrollable body as one lazy column from observed state holders: a
 * header, conditional notices, a queue of pending audio, the voice record list and a footer.
 * Reading each state's value inside invoke ties recomposition to those holders. Pending rows and
 * the permission notices appear only while the recorder phase is IDLE.
 */
package jp.pelveno.lifearchive.ui.recorder

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import jp.pelveno.lifearchive.data.storage.DraftStore
import jp.pelveno.lifearchive.domain.model.RecordSummary
import jp.pelveno.lifearchive.recording.RecorderPhase
import jp.pelveno.lifearchive.recording.RecorderUiState

// Scaffold body of the recorder screen: controls, notices, pending audio and voice records.
internal class RecorderScreenContent(
    private val rec: State<RecorderUiState>,
    private val onStart: () -> Unit,
    private val context: Context,
    private val notificationsGranted: Boolean,
    private val pending: State<List<DraftStore.PendingAudio>>,
    private val vm: RecorderViewModel,
    private val voice: State<List<RecordSummary>>,
    private val onOpenRecord: (String) -> Unit,
    private val denied: MutableState<Boolean>,
    private val confirmDiscard: MutableState<DraftStore.PendingAudio?>,
) {
    @Composable
    operator fun invoke(inner: PaddingValues) {
        // Scaffold's inner padding is applied first, then the 16 dp horizontal inset is added on
        // top of it.
        val modifier = Modifier
            .padding(inner)
            .padding(horizontal = 16.dp)
        LazyColumn(
            modifier = modifier,
        ) {
            item { RecorderHeaderItem(onStart, context, rec) }
            // Tying the notice to IDLE hides it during a recording, even if denied is still true
            // from an earlier refusal.
            if (denied.value && rec.value.phase == RecorderPhase.IDLE) {
                item { RecorderDeniedNotice() }
            }
            if (!notificationsGranted && rec.value.phase == RecorderPhase.IDLE) {
                item { RecorderNotificationsHint() }
            }
            if (pending.value.isNotEmpty() && rec.value.phase == RecorderPhase.IDLE) {
                item { RecorderPendingHeader() }
                val queue = pending.value
                // Rows are keyed by file name so they keep their state when the queue changes, and
                // LazyColumn requires those names to be unique.
                items(queue.size, key = { queue[it].file.name }) { idx ->
                    RecorderPendingItem(queue, vm, confirmDiscard, idx)
                }
            }
            item { RecorderVoiceHeader() }
            // When the list is empty, the empty notice is added and items receives a size of zero,
            // so no record rows follow.
            run {
                if (voice.value.isEmpty()) {
                    item { RecorderVoiceEmptyNotice() }
                }
                val summaries = voice.value
                // Keys come from record ids, which must be unique.
                items(summaries.size, key = { summaries[it].id }) { i ->
                    RecorderVoiceItem(summaries, onOpenRecord, i)
                }
            }
            item { RecorderListFooter() }
        }
    }
}
