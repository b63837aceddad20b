/*
 * Enumerates the AI operations, each with an identifying key and a display label.
 */
package jp.pelveno.lifearchive.data.ai

/** AI が行える操作。 [key] は識別用のキー、[label] は表示名。 */
enum class AiOperation(val key: String, val label: String) {
    SUMMARY("summary", "要約"),
    TRANSCRIPTION("transcription", "文字起こし")
}
