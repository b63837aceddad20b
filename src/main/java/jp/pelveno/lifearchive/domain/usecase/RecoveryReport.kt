package jp.pelveno.lifearchive.domain.usecase

/** 復旧処理の結果。 */
data class RecoveryReport(
    /** 復元できたもの。 */
    val recovered: Int,
    /** 復元できなかったもの。 */
    val failed: Int,
)
