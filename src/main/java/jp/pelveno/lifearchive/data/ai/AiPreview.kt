package jp.pelveno.lifearchive.data.ai

import jp.pelveno.lifearchive.domain.model.AttachmentRef
import jp.pelveno.lifearchive.domain.model.Privacy

/**
 * AI 送信プレビュー。送信する内容をまとめたもの。
 */
data class AiPreview(
    val operation: AiOperation,
    val recordId: String,
    val recordTitle: String,
    /** システム指示。 */
    val prompt: String,
    /** 実際に送るテキスト本文。 */
    val payload: String,
    /** マスキング前の文字数。 */
    val originalChars: Int,
    val maskedCount: Int,
    /** 送信する音声。無い場合は null。 */
    val audio: AttachmentRef?,
    /** 記録のプライバシー区分。 */
    val privacy: Privacy,
    val provider: String,
    val costNote: String,
    val warnings: List<String>
) {
    /** 実際に送信される総文字数（指示＋本文）。 */
    val sentChars: Int get() = prompt.length + payload.length

    /** 送信バイト概算（音声＋テキスト）。 */
    val sentBytes: Long
        get() = (audio?.size ?: 0L) + payload.toByteArray(Charsets.UTF_8).size

    /** 「アプリ外AI」共有用の本文。 */
    val shareText: String
        get() = if (payload.isEmpty()) prompt else "$prompt\n\n----- 記録ここから -----\n$payload\n----- 記録ここまで -----"

    /** PRIVATE 以外、または音声を含む場合は追加の同意が必要。 */
    val needsExtraConsent: Boolean get() = privacy != Privacy.PRIVATE || audio != null
}
