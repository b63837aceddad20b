/*
 * Sorts an attachment into a storage folder path and picks its file extension. Each test checks
 * the MIME prefix first and falls back to the name's extension from ZipSafety. Audio is tested
 * before image, so a file matching both goes to the audio folder.
 */
package jp.pelveno.lifearchive.domain.usecase

import jp.pelveno.lifearchive.util.ZipSafety

/**
 * 添付ファイルを種別ごとの保管先バケットへ分け、拡張子を決める。
 *
 * 種別は MIME の接頭辞か、名前の拡張子のどちらかで判定する。
 */
object AttachmentLayout {

    val AUDIO_EXT =
        setOf("m4a", "mp3", "wav", "aac", "ogg", "oga", "opus", "amr", "3gp", "flac", "wma")

    val IMAGE_EXT =
        setOf("jpg", "jpeg", "png", "gif", "webp", "heic", "heif", "bmp")

    fun isAudio(mime: String, name: String): Boolean =
        mime.startsWith("audio/") || ZipSafety.extension(name) in AUDIO_EXT

    fun isImage(mime: String, name: String): Boolean =
        mime.startsWith("image/") || ZipSafety.extension(name) in IMAGE_EXT

    /** ファイル種別ごとの保管先バケット。 */
    fun dirParts(mime: String, name: String): List<String> = when {
        isAudio(mime, name) -> listOf("90_Originals", "audio")
        isImage(mime, name) -> listOf("90_Originals", "images")
        else -> listOf("90_Originals", "imported")
    }

    /**
     * 安全な拡張子を決める。
     *
     * 名前の拡張子（英数字のみ、最大8文字）を使い、空なら MIME から決める。
     */
    fun extFor(mime: String, name: String): String {
        // An extension like "jp-g" becomes "jpg", and anything longer than 8 characters keeps only
        // its first 8.
        val fromName = ZipSafety.extension(name)
            .filter { it.isLetterOrDigit() }
            .take(8)
        // The name's extension beats the MIME type: "a.png" sent as image/jpeg still gets "png".
        if (fromName.isNotEmpty()) return fromName
        // An unknown or empty MIME falls back to "bin", so the result is never empty.
        return when (mime) {
            "audio/mp4", "audio/m4a", "audio/x-m4a" -> "m4a"
            "audio/mpeg" -> "mp3"
            "image/jpeg" -> "jpg"
            "image/png" -> "png"
            "image/webp" -> "webp"
            "application/pdf" -> "pdf"
            "application/zip" -> "zip"
            "text/plain" -> "txt"
            "text/markdown" -> "md"
            else -> "bin"
        }
    }
}
