/*
 * Encrypts a byte stream into a chunked, passphrase-protected format and decrypts it back, sealing
 * each chunk separately with AES-GCM. The writer derives a key from a fresh random salt and writes
 * the header. It then buffers plaintext into fixed-size chunks and seals each one once it is full
 * and more data follows; close seals the rest as the final chunk. The reader checks the header,
 * derives the same key and decrypts one chunk at a time, reading the next length prefix ahead to
 * learn whether the current chunk is last. Both sides must build the same IV and AAD from the
 * chunk counter and last flag, or every tag check fails.
 */
package jp.pelveno.lifearchive.data.backup

import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * `.lab` バックアップファイルの暗号化／復号ストリーム。
 *
 * ### ファイル形式 (ver 1)
 *
 * ```
 * [0..4]   magic = "LABK" + 0x01   (先頭4B + バージョン1B)
 * [5..8]   iterations (uint32, ビッグエンディアン)      平文
 * [9..24]  salt (16B, CSPRNG)                            平文
 * [25..32] nonce_prefix (8B, CSPRNG)                     平文
 * [33..]   チャンク列:
 *            u32 ct_len (BE)  (ciphertext長 = plain長 + 16)
 *            ciphertext || GCM tag(16B)
 * ```
 *
 * ### IV 設計
 * - 鍵は「1バックアップ = 新しい salt」で毎回導出 → 鍵×IV 空間はバックアップ境界で分離。
 * - IV = nonce_prefix(8B) || チャンク通番(4B, BE)。通番はチャンク位置のみで決まる。
 * - 切り詰め耐性: 終端チャンクだけ AAD に 0x01 を含めるため、通常チャンクの末尾を
 *   「最終」と誤認できない。チャンクが尾から欠けても最後に読めたチャンクは 0x00 で
 *   暗号化されているため、EOF 時にタグ検証で検知される。
 */
internal object BackupCrypto {

    /** 平文チャンク長。 */
    const val CHUNK_SIZE = 1 shl 20 // 1 MiB

    /** 新規作成のPBKDF2反復回数。 */
    const val DEFAULT_ITERATIONS = 600_000

    /** 受け入れる反復回数の上下限（破損・改ざんヘッダの過剰負荷/過弱化を弾く）。 */
    private const val MIN_ITERATIONS = 10_000
    /**
     * The range is checked only when reading, so a writer given a count outside it produces a
     * header the reader refuses.
     */
    private const val MAX_ITERATIONS = 5_000_000

    /**
     * The reader compares all five bytes, so a file with another version byte is rejected as not a
     * backup.
     */
    private val MAGIC = byteArrayOf('L'.code.toByte(), 'A'.code.toByte(), 'B'.code.toByte(), 'K'.code.toByte(), 1)
    /**
     * The header is 5 + 4 + 16 + 8 = 33 bytes, so the first chunk length prefix starts at offset
     * 33.
     */
    private const val SALT_LEN = 16
    private const val PREFIX_LEN = 8
    /**
     * Every ciphertext is its plaintext length plus this tag, e.g. a full 1 MiB chunk is stored as
     * 1,048,592 bytes.
     */
    private const val TAG_LEN = 16
    private const val TAG_BITS = TAG_LEN * 8

    /**
     * The 256-bit PBKDF2 output is used directly as the AES key; salt and iteration count are
     * stored in the header because decryption must repeat them exactly.
     */
    private fun deriveKey(passphrase: CharArray, salt: ByteArray, iterations: Int): SecretKeySpec {
        val spec = PBEKeySpec(passphrase, salt, iterations, 256)
        try {
            val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            return SecretKeySpec(factory.generateSecret(spec).encoded, "AES")
        } finally {
            spec.clearPassword() // spec内に保持されたパスワードのコピーをゼロ化
        }
    }

    /**
     * The 12-byte IV is the 8-byte prefix followed by the big-endian counter, e.g. counter 2 puts
     * 00 00 00 02 in bytes 8..11.
     */
    private fun iv(prefix: ByteArray, counter: Int): ByteArray {
        val iv = ByteArray(12)
        System.arraycopy(prefix, 0, iv, 0, PREFIX_LEN)
        ByteBuffer.wrap(iv, PREFIX_LEN, 4).putInt(counter) // ByteBuffer既定BE
        return iv
    }

    /**
     * Binding the counter and last flag means a reordered chunk, or a non-final chunk read as
     * final, fails tag verification.
     */
    private fun aad(counter: Int, last: Boolean): ByteArray =
        ByteBuffer.allocate(5).putInt(counter).put(if (last) 0x01 else 0x00).array()

    private fun int4(v: Int): ByteArray = ByteBuffer.allocate(4).putInt(v).array() // ByteBuffer既定BE

    // ---- 暗号化 ----

    class EncryptOutputStream(
        private val out: OutputStream,
        passphrase: CharArray,
        iterations: Int = DEFAULT_ITERATIONS,
    ) : OutputStream() {

        private val key: SecretKeySpec
        private val noncePrefix = ByteArray(PREFIX_LEN)
        // The buffer holds at most one chunk of plaintext; len counts filled bytes and counter is
        // the index of the next chunk to seal.
        private val buf = ByteArray(CHUNK_SIZE)
        private var len = 0
        private var counter = 0
        private var closed = false

        // The header goes out in the constructor, before any payload byte. The salt is not kept
        // because later chunks need only the derived key.
        init {
            val rnd = SecureRandom()
            val salt = ByteArray(SALT_LEN)
            rnd.nextBytes(salt)
            rnd.nextBytes(noncePrefix)
            key = deriveKey(passphrase, salt, iterations)
            out.write(MAGIC)
            out.write(int4(iterations))
            out.write(salt)
            out.write(noncePrefix)
        }

        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, length: Int) {
            check(!closed) { "closed" }
            var o = off
            var remaining = length
            // Example: 2.5 MiB written in one call seals chunks 0 and 1 as non-final and leaves
            // 0.5 MiB buffered. Exactly 1 MiB leaves the buffer full with nothing sealed, and
            // close then emits it as the only, final chunk.
            while (remaining > 0) {
                // バッファが満杯かつまだデータが続く→満杯時点で必ず非終端と確定、越えなければ終端未定（close待ち）
                if (len == CHUNK_SIZE) emit(last = false)
                val n = minOf(remaining, CHUNK_SIZE - len)
                System.arraycopy(b, o, buf, len, n)
                len += n; o += n; remaining -= n
            }
        }

        // A new Cipher is made for each chunk because each needs its own IV. Afterwards the
        // counter advances and len resets, so the next chunk starts empty.
        private fun emit(last: Boolean) {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv(noncePrefix, counter)))
            c.updateAAD(aad(counter, last))
            // With len 0 the result is only the 16-byte tag, which is what an empty input produces
            // at close.
            val ct = c.doFinal(buf, 0, len)
            out.write(int4(ct.size))
            out.write(ct)
            counter++
            len = 0
        }

        // Bytes still in buf are not written here; they go out only when a chunk fills or close
        // runs.
        override fun flush() = out.flush()

        override fun close() {
            // This makes a second close a no-op, so the final chunk is written exactly once; a
            // write after close fails its check.
            if (closed) return
            closed = true
            emit(last = true) // 常に終端を書く（空ファイルでも1チャンク、復号側の最小長検証と対）
            out.flush()
            out.close()
        }
    }

    // ---- 復号 ----

    class DecryptInputStream(
        private val input: InputStream,
        passphrase: CharArray,
    ) : InputStream() {

        private val key: SecretKeySpec
        private val noncePrefix = ByteArray(PREFIX_LEN)
        private var counter = 0
        private var plain = ByteArray(0)
        private var pos = 0
        private var finished = false
        /**
         * Holds the length prefix already read ahead, or -1 at a clean end of file; plain and pos
         * hold the current decrypted chunk and the next unread index.
         */
        private var nextLen: Int

        /**
         * The iteration bound is checked before the costly key derivation. The first prefix is
         * read ahead so fill can tell whether chunk 0 is also the last.
         */
        init {
            val magic = readFully(MAGIC.size)
            if (!magic.contentEquals(MAGIC)) {
                throw BadBackupException("LifeArchive のバックアップファイルではありません。")
            }
            val iterations = ByteBuffer.wrap(readFully(4)).int // BE
            if (iterations !in MIN_ITERATIONS..MAX_ITERATIONS) {
                throw BadBackupException("バックアップのヘッダが不正です。")
            }
            val salt = readFully(SALT_LEN)
            System.arraycopy(readFully(PREFIX_LEN), 0, noncePrefix, 0, PREFIX_LEN)
            key = deriveKey(passphrase, salt, iterations)
            nextLen = readLen()
        }

        /**
         * Loops because read may return fewer bytes than asked. An end of file inside a required
         * field counts as truncation.
         */
        private fun readFully(n: Int): ByteArray {
            val b = ByteArray(n)
            var got = 0
            while (got < n) {
                val r = input.read(b, got, n - got)
                if (r < 0) throw BadBackupException("バックアップファイルが途中で切れています。")
                got += r
            }
            return b
        }

        /** 次のチャンク長を読む。0B（物理EOF）なら -1。4B未満で途切れたら切り詰め。 */
        private fun readLen(): Int {
            var got = 0
            val b = ByteArray(4)
            while (got < 4) {
                val r = input.read(b, got, 4 - got)
                if (r < 0) {
                    if (got == 0) return -1
                    throw BadBackupException("バックアップファイルが途中で切れています。")
                }
                got += r
            }
            return ByteBuffer.wrap(b).int
        }

        /**
         * Returns false once the final chunk has been consumed. A header with no chunk after it
         * leaves nextLen at -1, which fails the lower bound, so at least one chunk is required.
         */
        private fun fill(): Boolean {
            if (finished) return false
            val curLen = nextLen
            if (curLen < TAG_LEN || curLen > CHUNK_SIZE + TAG_LEN) {
                throw BadBackupException("バックアップファイルが壊れています。")
            }
            val ct = readFully(curLen)
            nextLen = readLen()
            // A chunk counts as final only when the file ends cleanly right after it.
            val last = nextLen < 0
            try {
                val c = Cipher.getInstance("AES/GCM/NoPadding")
                c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv(noncePrefix, counter)))
                c.updateAAD(aad(counter, last))
                plain = c.doFinal(ct)
            } catch (e: GeneralSecurityException) {
                throw BadBackupException("パスフレーズが違うか、ファイルが破損・改ざんされています。", e)
            }
            pos = 0
            counter++
            if (last) finished = true
            return true
        }

        override fun read(): Int {
            val one = ByteArray(1)
            val n = read(one, 0, 1)
            // Masking maps the byte to 0..255, so it can never be confused with the -1 end marker.
            return if (n < 0) -1 else one[0].toInt() and 0xFF
        }

        override fun read(b: ByteArray, off: Int, length: Int): Int {
            if (length == 0) return 0
            // The loop also passes over empty chunks. An empty file's only chunk decrypts to zero
            // bytes, fill then finds finished set, and read returns -1.
            while (pos >= plain.size) { if (!fill()) return -1 }
            val n = minOf(length, plain.size - pos)
            System.arraycopy(plain, pos, b, off, n)
            pos += n
            return n
        }

        override fun close() = input.close()
    }
}
