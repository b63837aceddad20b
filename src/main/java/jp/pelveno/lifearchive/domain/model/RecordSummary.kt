package jp.pelveno.lifearchive.domain.model

/** 一覧表示用の軽量サマリ。content_md などは含めない。 */
data class RecordSummary(
    val id: String,
    val title: String,
    val kind: RecordKind,
    val createdAt: String,
    val preview: String,
    val tags: List<String>,
    val categoryLabel: String,
    val privacy: Privacy,
    val attachmentCount: Int,
    val status: String,
)
