package jp.pelveno.lifearchive.domain.usecase

import android.net.Uri
import java.io.File

/** 添付の取り込み元。 */
sealed class AttachmentSource {
    /** ContentResolver で開く URI（共有やファイル選択）。 */
    data class Content(val uri: Uri) : AttachmentSource()

    /** アプリ内のファイル（録音や取り込みキャッシュ）。 */
    data class LocalFile(val file: File) : AttachmentSource()
}
