package jp.pelveno.lifearchive.data.importers

/**
 * 取り込み 1 回分の結果。
 */
data class ImportReport(
    /** 保存した件数（AI ジョブの結果として保存したものを含む）。 */
    val saved: Int,
    /** 取り込み済みとして飛ばした件数。 */
    val duplicates: Int,
    /** 失敗した候補ごとの「名前: 理由」。 */
    val failures: List<String>,
    /** 利用者向けの補足メモ。 */
    val notes: List<String>,
)
