package jp.pelveno.lifearchive.domain.usecase

/** 保存がまだ終わっていないことを示す。 */
class PendingSaveException(message: String, cause: Throwable? = null) : AppException(message, cause)
