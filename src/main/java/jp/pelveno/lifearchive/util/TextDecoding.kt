/*
 * Turns imported file bytes into text: a byte-order mark decides the charset outright; otherwise
 * UTF-8, windows-31j and EUC-JP are each tried strictly and a half-width-kana count settles a tie
 * between the last two. A lenient windows-31j read is the last resort.
 */
package jp.pelveno.lifearchive.util

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/**
 * 取り込むテキストファイルのバイト列を文字列にする。
 * BOM 付き UTF-8 / UTF-16 は BOM に従い、BOM が無ければ UTF-8 → Shift_JIS（windows-31j）→ EUC-JP の
 * 順に、正しく読めるものを使う。どれでも読めなければ windows-31j で置換しながら読む。
 */
object TextDecoding {

    /**
     * Falls back to the Shift_JIS charset when the runtime lacks windows-31j.
     */
    private val SJIS: Charset = runCatching { Charset.forName("windows-31j") }
        .getOrElse { Charset.forName("Shift_JIS") }
    private val EUC_JP: Charset = Charset.forName("EUC-JP")

    fun decode(bytes: ByteArray): String {
        // BOM があればそれに従う（BOM 自体は本文に含めない）。
        if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) {
            return String(bytes, 3, bytes.size - 3, Charsets.UTF_8)
        }
        if (bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte()) {
            return String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE)
        }
        if (bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte()) {
            return String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE)
        }
        // Strict UTF-8 goes first, so text that decodes cleanly as UTF-8 never reaches the
        // Japanese charsets.
        strict(bytes, Charsets.UTF_8)?.let { return it }
        val sjis = strict(bytes, SJIS)
        val euc = strict(bytes, EUC_JP)
        return when {
            // When both decode, the one with fewer half-width kana wins; on a tie, including zero
            // for each, Shift_JIS is kept.
            sjis != null && euc != null ->
                // EUC-JP のかな漢字は Shift_JIS では半角カナの並びとしても読めてしまうため、
                // 両方読めるときは半角カナの少ないほうを採る。
                if (halfWidthKana(euc) < halfWidthKana(sjis)) euc else sjis
            sjis != null -> sjis
            euc != null -> euc
            else -> String(bytes, SJIS)
        }
    }

    /** 不正なバイト列があれば null を返す厳密な復号。 */
    private fun strict(bytes: ByteArray, cs: Charset): String? = try {
        // A new decoder is made per call, since a CharsetDecoder keeps state between uses.
        cs.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    } catch (e: CharacterCodingException) {
        null
    }

    private fun halfWidthKana(s: String): Int = s.count { it in '\uFF61'..'\uFF9F' }
}
