/*
 * Maps vault categories to folder paths both ways: dirParts builds a category's folder segments
 * and fromRelPath reads them back, so the two must stay in step.
 */
package jp.pelveno.lifearchive.domain.model

/**
 * Vault のカテゴリ(トップフォルダ)。
 */
enum class Category(val key: String, val label: String) {
    INBOX("inbox", "受信箱"),
    DAILY("daily", "日次"),
    SHARED("shared", "共有"),
    VOICE("voice", "音声"),
    CHATGPT("chatgpt", "ChatGPT"),
    WORK("work", "仕事"),
    PERSONAL("personal", "個人"),
    KNOWLEDGE("knowledge", "知識"),
    AI("ai", "AI結果");

    /**
     * カテゴリのフォルダ階層(年指定が要るものは [year] を使う)。
     * 例: DAILY → ["01_Daily", year]、KNOWLEDGE → ["05_Knowledge"]。
     */
    fun dirParts(year: Int): List<String> = when (this) {
        INBOX -> listOf("00_Inbox")
        // Only DAILY adds a year folder; fromRelPath ignores it and matches on the first segment
        // alone.
        DAILY -> listOf("01_Daily", year.toString())
        // The three conversation categories share 02_Conversations, so fromRelPath must read the
        // second segment to tell them apart.
        SHARED -> listOf("02_Conversations", "Shared")
        VOICE -> listOf("02_Conversations", "Voice")
        CHATGPT -> listOf("02_Conversations", "ChatGPT")
        WORK -> listOf("03_Work")
        PERSONAL -> listOf("04_Personal")
        KNOWLEDGE -> listOf("05_Knowledge")
        AI -> listOf("80_AI")
    }

    companion object {
        /** 選択肢に出すカテゴリ。 */
        val selectable: List<Category> = listOf(DAILY, INBOX, WORK, PERSONAL, KNOWLEDGE)

        /**
         * Matching is exact; a null or unknown key gives null rather than a default.
         */
        fun fromKey(key: String?): Category? = entries.find { it.key == key }

        /** 相対パスの先頭セグメントからカテゴリを推定(見つからなければ null)。 */
        fun fromRelPath(relPath: String): Category? {
            // split always returns at least one element, so an empty path reaches the when as ""
            // and gives null.
            val parts = relPath.split('/')
            val seg = parts.firstOrNull() ?: return null
            return when (seg) {
                "00_Inbox" -> INBOX
                "01_Daily" -> DAILY
                "02_Conversations" -> when (parts.getOrNull(1)) {
                    "Shared" -> SHARED
                    "Voice" -> VOICE
                    "ChatGPT" -> CHATGPT
                    else -> null
                }
                "03_Work" -> WORK
                "04_Personal" -> PERSONAL
                "05_Knowledge" -> KNOWLEDGE
                "80_AI" -> AI
                else -> null
            }
        }
    }
}
