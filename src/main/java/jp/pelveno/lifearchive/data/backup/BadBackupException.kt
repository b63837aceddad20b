package jp.pelveno.lifearchive.data.backup

import java.io.IOException

/** バックアップとして読めない: 形式違い（バージョン含む）/ヘッダ不正 / 途中切れ / タグ検証失敗 など。 */
class BadBackupException(message: String, cause: Throwable? = null) : IOException(message, cause)
