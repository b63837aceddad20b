package jp.pelveno.lifearchive.recording

/**
 * 録音の 1 フェーズ = 1 つの値。nullable フラグではなく排他的な phase で表す
 * （idle / recording / saving）。
 */
data class RecorderUiState(
    val phase: RecorderPhase = RecorderPhase.IDLE,
    /** 録音開始からの経過ミリ秒。 */
    val elapsedMs: Long = 0L,
    /** 録音中の音声ファイル名とその大きさ（サービスが毎回設定する）。 */
    val fileName: String? = null,
    val fileSizeBytes: Long = 0L,
    val message: String? = null,
    val messageIsError: Boolean = false,
    val savedRecordId: String? = null,
)
