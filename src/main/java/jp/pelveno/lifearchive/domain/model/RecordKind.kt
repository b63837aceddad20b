/*
 * Defines record kinds, each with a stored key and a display label.
 */
package jp.pelveno.lifearchive.domain.model

enum class RecordKind(val key: String, val label: String) {
    NOTE("note", "メモ"),
    VOICE("voice", "音声"),
    SHARED("shared", "共有"),
    IMPORT("import", "取込"),
    CHATGPT("chatgpt", "ChatGPT"),
    AI_SUMMARY("ai_summary", "AI要約"),
    AI_TRANSCRIPT("ai_transcript", "AI文字起こし");

    companion object {
        /**
         * A null or unrecognised key defaults to NOTE, so parsing never fails.
         */
        fun fromKey(key: String?): RecordKind = entries.find { it.key == key } ?: NOTE
    }
}
