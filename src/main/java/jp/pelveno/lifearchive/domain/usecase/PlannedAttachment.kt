package jp.pelveno.lifearchive.domain.usecase

import jp.pelveno.lifearchive.domain.model.AttachmentRef

/** 正規化済みの添付計画。 */
internal data class PlannedAttachment(
    val stagedPath: String,
    /** 90_Originals/... から始まるディレクトリ（末尾ファイル名は含まない）。 */
    val dirParts: List<String>,
    /** 最終ファイル名。 */
    val fileName: String,
    val ref: AttachmentRef,
)
