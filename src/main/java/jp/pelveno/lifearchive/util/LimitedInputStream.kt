/*
 * Wraps a stream and counts every byte that read and skip actually consume, throwing
 * ZipLimitException once the running total passes limit; end of stream and zero-length reads add
 * nothing.
 */
package jp.pelveno.lifearchive.util

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

/**
 * 読んだバイト数を数え、[limit] を超えた時点で [ZipLimitException] を投げて止まる入力。
 * [limit] は「上限バイト数」（[ZipSafety] の上限と同じ意味）。
 */
class LimitedInputStream(input: InputStream, private val limit: Long) : FilterInputStream(input) {

    private var count = 0L

    @Throws(IOException::class)
    override fun read(): Int {
        val b = super.read()
        if (b >= 0) add(1)
        return b
    }

    @Throws(IOException::class)
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val n = super.read(b, off, len)
        if (n > 0) add(n.toLong())
        return n
    }

    @Throws(IOException::class)
    override fun skip(n: Long): Long {
        val skipped = super.skip(n)
        if (skipped > 0) add(skipped)
        return skipped
    }

    private fun add(n: Long) {
        count += n
        // A total equal to limit still passes, and the message shows limit in whole MiB, so a
        // limit of 5,000,000 bytes reads as 4.
        if (count > limit) throw ZipLimitException("ファイルが大きすぎます（上限 ${limit / (1024 * 1024)} MiB）")
    }
}
