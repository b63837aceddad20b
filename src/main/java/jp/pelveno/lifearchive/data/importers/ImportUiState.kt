package jp.pelveno.lifearchive.data.importers

import jp.pelveno.lifearchive.data.local.AiJobEntity
import jp.pelveno.lifearchive.domain.model.Privacy

/**
 * [ImportSession] が書き、取り込み確認画面が読む状態。
 */
data class ImportUiState(
    /** 取り込みの流れが開いているか（begin で true、reset で既定に戻る）。 */
    val active: Boolean = false,
    /** 候補を解析中か。 */
    val analyzing: Boolean = false,
    val candidates: List<Candidate> = emptyList(),
    val privacy: Privacy = Privacy.PRIVATE,
    /** 入力中のタグ文字列（実行時に分解する）。 */
    val tags: String = "",
    /** ZIP 原本も記録として残すか。 */
    val keepZipOriginal: Boolean = true,
    /** 保留中の AI ジョブ。無ければ null。 */
    val waitingAiJob: AiJobEntity? = null,
    /** 共有テキストを保留中の AI ジョブの結果として保存するか（既定 ON＝保留中ジョブを事前選択）。 */
    val linkToAiJob: Boolean = true,
    /** 取り込み実行中か。 */
    val running: Boolean = false,
    /** 実行中の進み具合の表示。 */
    val statusMessage: String = "",
    val errorMessage: String? = null,
    /** 実行結果。実行前は null。 */
    val report: ImportReport? = null,
)
