package jp.pelveno.lifearchive.data.storage

/** 記録作成/編集の未保存状態 */
data class EditorDraft(
    val key: String,
    val title: String,
    val body: String,
    val tags: String,
    val categoryKey: String,
    val privacyKey: String,
    val updatedAt: Long,
)
