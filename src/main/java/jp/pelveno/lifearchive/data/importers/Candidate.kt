package jp.pelveno.lifearchive.data.importers

/**
 * 取り込み対象となる1つのファイル・テキストの候補情報。
 */
data class Candidate(
    val id: String,
    val displayName: String,
    val mime: String,
    val size: Long,
    val type: CandidateType,
    /** 抽出済みの本文。無い場合は null。 */
    val text: String?,
    /** ステージ済みファイルのパス。無い場合は null。 */
    val stagedPath: String?,
    val sha256: String,
    val duplicate: Boolean,
    val selected: Boolean,
    val note: String? = null,
    val referrer: String? = null,
    val subject: String? = null
) {
    /** 本文かステージ済みファイルのどちらかがあれば取り込める。 */
    val importable: Boolean get() = text != null || stagedPath != null
}
