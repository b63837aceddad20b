/*
 * Holds the one process-wide recorder state in a StateFlow that callers move from recording,
 * through saving, to finished or failed, and the UI clears it with consumeMessage.
 */
package jp.pelveno.lifearchive.recording

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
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
    fun recording(elapsedMs: Long) {
        _state.value = RecorderUiState(phase = RecorderPhase.RECORDING, elapsedMs = elapsedMs)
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
    fun consumeMessage() {
        _state.value = _state.value.copy(message = null, messageIsError = false, savedRecordId = null)
    }
}
