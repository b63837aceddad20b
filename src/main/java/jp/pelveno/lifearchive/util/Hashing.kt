/*
 * SHA-256 helpers. Every digest is written as lowercase hex, so hashes computed while staging,
 * after copying into the folder and while importing compare as plain strings.
 */
package jp.pelveno.lifearchive.util

import java.io.InputStream
import java.security.MessageDigest

/** SHA-256 と16進表記のユーティリティ。 */
object Hashing {

    /** バイト列を小文字16進文字列にする。 */
    fun hex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            val v = b.toInt() and 0xff
            sb.append(HEX[v ushr 4]).append(HEX[v and 0x0f])
        }
        return sb.toString()
    }

    /**
     * ストリームを最後まで読み、SHA-256（16進）と読んだバイト数を返す。
     * ストリームは閉じない（呼び出し側の use で閉じる）。
     */
    fun sha256Hex(input: InputStream): Pair<String, Long> {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        var size = 0L
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
            size += n
        }
        return hex(md.digest()) to size
    }

    /** バイト列の SHA-256（16進）。 */
    fun sha256Hex(bytes: ByteArray): String =
        hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    /** 文字列（UTF-8）の SHA-256（16進）。 */
    fun sha256Hex(text: String): String = sha256Hex(text.toByteArray(Charsets.UTF_8))

    private val HEX = "0123456789abcdef".toCharArray()
}
