package jp.pelveno.lifearchive.data.importers

/** 会話内の1メッセージ。 */
data class ChatGptMessage(
    val role: String,
    val text: String,
    val time: Double?
)
