/*
 * Fixed lowercase source tags kept as compile-time constants, so callers compare plain strings.
 */
package jp.pelveno.lifearchive.domain.model

object Sources {
    const val MANUAL = "manual"
    const val IMPORT = "import"
    const val VOICE = "voice"
    const val CHATGPT = "chatgpt"
    const val SHARE = "share"
    const val AI = "ai"
}
