package jp.pelveno.lifearchive.data.importers

import jp.pelveno.lifearchive.domain.model.Privacy

/** 取り込み実行オプション。 */
data class ImportOptions(
    val privacy: Privacy = Privacy.PRIVATE,
    val tags: List<String> = emptyList(),
    val keepZipOriginal: Boolean = true,
    /** 結線する AIジョブID。null なら結線しない。 */
    val linkAiJobId: String? = null,
)
