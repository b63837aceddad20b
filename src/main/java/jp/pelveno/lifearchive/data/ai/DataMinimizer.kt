/*
 * Masks email addresses, user-listed terms, long digit runs and phone numbers in text, and counts
 * every replacement made.
 */
package jp.pelveno.lifearchive.data.ai

/** 送信前のデータ最小化。 */
object DataMinimizer {
    private val EMAIL = Regex("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}")

    /**
     * 電話番号らしき並びを広く捕まえる。国内（区切り有無）・国際形式（+81）。
     */
    private val PHONE = Regex("(?<![0-9])(?:\\+81[-\\s]?|0)\\d{1,4}[-\\s]?\\d{1,4}[-\\s]?\\d{3,4}(?![0-9])")

    /** 12〜16桁の連続した数字。 */
    private val LONG_NUMBER = Regex("(?<![0-9])\\d{12,16}(?![0-9])")

    fun mask(text: String, options: MaskOptions): MaskResult {
        var count = 0
        var out = text
        // The passes run in a fixed order, so later patterns see earlier placeholders rather than
        // the raw text.
        if (options.email) out = EMAIL.replace(out) { count++; "[メールアドレス]" }
        options.terms.forEach { term ->
            val trimmed = term.trim()
            if (trimmed.isNotEmpty()) {
                // Escaping makes a term match literally. Blank terms are skipped because an empty
                // pattern would match at every position.
                out = Regex(Regex.escape(trimmed), RegexOption.IGNORE_CASE).replace(out) { count++; "[伏せ字]" }
            }
        }
        // This runs before the phone pass, so a 12–16 digit run is counted once, as a number run.
        if (options.longNumbers) out = LONG_NUMBER.replace(out) { count++; "[数字列]" }
        if (options.phone) {
            out = PHONE.replace(out) { m ->
                // 数字が9桁以上のものだけを電話番号とみなす
                val digitCount = m.value.count { it.isDigit() }
                // Shorter matches stay unchanged and uncounted. For example, 03-1234-5678 (10
                // digits) is masked, while 0123-4567 (8 digits) is kept.
                if (digitCount >= 9) { count++; "[電話番号]" } else m.value
            }
        }
        return MaskResult(out, count)
    }
}
