package jp.pelveno.lifearchive.domain.usecase

/** 保存時に同梱する一時ファイルの指定。 */
data class NewAttachment(
    val source: AttachmentSource,
    /** 元の表示名（拡張子の手がかり）。 */
    val displayName: String,
    val mime: String,
)
