/*
 * Holds the one process-wide recorder state in a StateFlow that callers move from recording,
 * through saving, to finished or failed, and the UI clears it with consumeMessage. A stop request
 * from the screen goes out on stopRequests to the recording service.
 */
package jp.pelveno.lifearchive.recording

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 録音の状態をプロセス全体で 1 箇所に集める単一の真実。
 */
object RecorderState {
    private val _state = MutableStateFlow(RecorderUiState())
    val state: StateFlow<RecorderUiState> = _state.asStateFlow()

    val isRecording: Boolean get() = _state.value.phase == RecorderPhase.RECORDING

    /**
     * Builds a fresh state on every tick, so any leftover message or saved id is dropped.
     */
    fun recording(elapsedMs: Long, fileName: String? = null, fileSizeBytes: Long = 0L) {
        _state.value = RecorderUiState(
            phase = RecorderPhase.RECORDING,
            elapsedMs = elapsedMs,
            fileName = fileName,
            fileSizeBytes = fileSizeBytes,
        )
    }
    fun saving() {
        // copy keeps elapsedMs, so the last duration stays visible while saving.
        _state.value = _state.value.copy(phase = RecorderPhase.SAVING)
    }
    fun finished(message: String, savedRecordId: String?) {
        // Phase falls back to IDLE by default.
        _state.value = RecorderUiState(message = message, savedRecordId = savedRecordId)
    }
    fun failed(message: String) {
        _state.value = RecorderUiState(message = message, messageIsError = true)
    }
    private val _stopRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /** 画面からの停止要求。録音中の RecordingService が受け取る。 */
    val stopRequests: SharedFlow<Unit> = _stopRequests.asSharedFlow()

    fun requestStop() {
        _stopRequests.tryEmit(Unit)
    }
    fun consumeMessage() {
        _state.value = _state.value.copy(message = null, messageIsError = false, savedRecordId = null)
    }
}
