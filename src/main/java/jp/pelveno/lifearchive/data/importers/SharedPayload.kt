package jp.pelveno.lifearchive.data.importers

import android.net.Uri

/**
 * 共有（ACTION_SEND / SEND_MULTIPLE）で受け取った内容。
 * 解析で [text] は共有テキストの候補に、[uris] は 1 件ずつステージされた候補になる。
 */
data class SharedPayload(
    /** 共有されたファイルの URI（受け取った順）。 */
    val uris: List<Uri> = emptyList(),
    /** 共有テキスト（EXTRA_TEXT）。無い場合は null。 */
    val text: String? = null,
    /** 件名（EXTRA_SUBJECT）。共有テキストの題名に使う。 */
    val subject: String? = null,
    /** 共有元（リファラ）。各候補に引き継ぐ。 */
    val referrer: String? = null,
)
