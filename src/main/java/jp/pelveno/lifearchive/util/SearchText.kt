/*
 * Turns text into the terms stored in the FTS4 table and turns a search box entry into a MATCH
 * expression over the same terms. The table's unicode61 tokenizer splits only at spaces and
 * punctuation, so Japanese text, written without spaces, would be one long token. indexText
 * therefore cuts every run of kanji, hiragana and katakana into overlapping two-character terms
 * plus the run's last character, and matchQuery asks for those same pairs as a phrase. Both sides
 * first apply NFKC and lower case, so full-width and half-width forms find each other.
 */
package jp.pelveno.lifearchive.util

import java.text.Normalizer

/** 全文検索の索引語と検索式を作る（両者で語の切り方をそろえる）。 */
object SearchText {

    /**
     * 索引用テキスト。例: "日本語のメモ abc" → "日本 本語 語の のメ メモ モ abc"。
     */
    fun indexText(text: String): String =
        terms(text).flatMap { t -> if (t.cjk) cjkTokens(t.text) else listOf(t.text) }
            .joinToString(" ")

    /**
     * 検索語から MATCH 式を作る。語はすべて含むもの（AND）を探し、各語は前方一致。
     * 検索できる文字が無ければ null。
     */
    fun matchQuery(query: String): String? {
        val parts = terms(query).map { t ->
            val cps = t.text.codePoints().toArray()
            if (t.cjk && cps.size >= 2) {
                // 2文字ずつのペアを、隣り合う語の句として探す。
                "\"" + (0 until cps.size - 1).joinToString(" ") { i -> String(cps, i, 2) } + "\""
            } else {
                "\"" + t.text + "*\""
            }
        }
        return if (parts.isEmpty()) null else parts.joinToString(" ")
    }

    private class Term(val text: String, val cjk: Boolean)

    /** 正規化し、文字・数字の並びを和文（漢字・かな）とそれ以外の連続に分ける。 */
    private fun terms(text: String): List<Term> {
        val norm = Normalizer.normalize(text, Normalizer.Form.NFKC).lowercase()
        val out = ArrayList<Term>()
        val sb = StringBuilder()
        var cjk = false
        fun flush() {
            if (sb.isNotEmpty()) out += Term(sb.toString(), cjk)
            sb.setLength(0)
        }
        norm.codePoints().forEach { cp ->
            if (!Character.isLetterOrDigit(cp)) {
                flush()
                return@forEach
            }
            val c = isCjk(cp)
            if (sb.isNotEmpty() && c != cjk) flush()
            cjk = c
            sb.appendCodePoint(cp)
        }
        flush()
        return out
    }

    /** 和文の連続を2文字ずつの語と末尾1文字に分ける（1文字の語も前方一致で見つかる）。 */
    private fun cjkTokens(run: String): List<String> {
        val cps = run.codePoints().toArray()
        val out = ArrayList<String>(cps.size)
        for (i in 0 until cps.size - 1) out += String(cps, i, 2)
        out += String(cps, cps.size - 1, 1)
        return out
    }

    private fun isCjk(cp: Int): Boolean {
        if (cp == 0x30FC) return true // 長音符「ー」
        return when (Character.UnicodeScript.of(cp)) {
            Character.UnicodeScript.HAN,
            Character.UnicodeScript.HIRAGANA,
            Character.UnicodeScript.KATAKANA -> true
            else -> false
        }
    }
}
