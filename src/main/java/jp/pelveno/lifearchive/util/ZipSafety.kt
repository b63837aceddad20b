/*
 * Checks ZIP entry names and caps how many bytes are extracted, as helpers for archive-reading
 * code. A name goes through isSafeName before any path is built from it. baseName and extension
 * read the part after the last '/', and copyLimited streams entry content while enforcing one of
 * the byte limits below.
 */
package jp.pelveno.lifearchive.util

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * ZIP 読み込み時の安全策をひとまとめにしたユーティリティ。
 * Zip Slip 想定のエントリ名チェックと、Zip Bomb 対策のサイズ上限をここに集約する。
 */
object ZipSafety {

    /** 1エントリあたりの解凍上限。 */
    const val MAX_ENTRY_BYTES: Long = 512L * 1024 * 1024

    /** JSON エントリの解凍上限。 */
    const val MAX_JSON_ENTRY_BYTES: Long = 2048L * 1024 * 1024

    /** テキストエントリの解凍上限。 */
    const val MAX_TEXT_BYTES: Long = 5L * 1024 * 1024

    /** 総バイト数の上限。 */
    const val MAX_TOTAL_BYTES: Long = 1024L * 1024 * 1024

    /** ZIP 内エントリ数の上限。 */
    const val MAX_ENTRIES: Int = 5000

    /**
     * Anchored to the start, so only a leading "C:" style prefix is caught.
     */
    private val DRIVE_LETTER = Regex("^[A-Za-z]:")

    /**
     * エントリ名が安全かどうか判定する。
     * 絶対パス・ドライブレター・Windowsのバックスラッシュ区切り・
     * パストラバーサル(..)を含むものは拒否する。
     */
    fun isSafeName(name: String): Boolean {
        if (name.isEmpty()) return false
        if (name.length > 512) return false
        if (name.startsWith("/") || name.startsWith("\\")) return false
        if (name.contains('\\') || name.contains('\u0000')) return false
        if (DRIVE_LETTER.containsMatchIn(name)) return false
        // Only whole segments equal to ".." are rejected: "a/../b" fails, while "a..b/c" passes.
        return name.split('/').none { it == ".." }
    }

    /** エントリ名からファイル名（最後の要素）だけを取り出す。 */
    fun baseName(name: String): String = name.substringAfterLast('/')

    /** ファイル名の小文字拡張子（ドットなし）。無ければ空文字。 */
    fun extension(name: String): String {
        val base = baseName(name)
        val dot = base.lastIndexOf('.')
        // A trailing dot yields an empty string, "Report.TXT" gives "txt" and ".bashrc" gives
        // "bashrc".
        return if (dot < 0 || dot == base.length - 1) "" else base.substring(dot + 1).lowercase()
    }

    /**
     * 入力を output へコピーしつつバイト数を数え、[limit] を超えたら [ZipLimitException]。
     * [limit] は「上限バイト数」（これを超えた時点で打ち切り）。
     */
    @Throws(IOException::class)
    fun copyLimited(input: InputStream, output: OutputStream, limit: Long): Long {
        val buf = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            // The total is checked before writing, so the chunk that crosses the limit is never
            // written and output keeps at most limit bytes.
            total += n
            if (total > limit) throw ZipLimitException("ファイルが大きすぎます（上限 ${limit / (1024 * 1024)} MiB）")
            output.write(buf, 0, n)
        }
        return total
    }
}
