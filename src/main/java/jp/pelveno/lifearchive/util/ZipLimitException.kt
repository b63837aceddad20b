package jp.pelveno.lifearchive.util

import java.io.IOException

/**
 * ZIP 読み込みでサイズなどの上限を超えたことを表す例外。
 */
class ZipLimitException(message: String) : IOException(message)
