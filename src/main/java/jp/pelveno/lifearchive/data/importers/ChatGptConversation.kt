package jp.pelveno.lifearchive.data.importers

/** ChatGPT の1会話。 */
data class ChatGptConversation(
    val id: String,
    val title: String,
    val createTime: Double?,
    val updateTime: Double?,
    val messages: List<ChatGptMessage>
)
