package jp.pelveno.lifearchive.domain.usecase

/** ユーザーへの表示メッセージを持つ例外。 */
open class AppException(message: String, cause: Throwable? = null) : Exception(message, cause)
