/*
 * Lists the kinds of import candidate, each with the Japanese label shown to users.
 */
package jp.pelveno.lifearchive.data.importers

/** 取り込み候補の種別と表示用ラベル。 */
enum class CandidateType(val label: String) {
    TEXT("共有テキスト"),
    MARKDOWN("Markdown"),
    PLAIN("テキスト"),
    AUDIO("音声"),
    IMAGE("画像"),
    ZIP("ZIP"),
    /**
     * ChatGPT export archives get their own kind, separate from plain ZIP.
     */
    CHATGPT_ZIP("ChatGPT エクスポート"),
    OTHER("ファイル")
}
