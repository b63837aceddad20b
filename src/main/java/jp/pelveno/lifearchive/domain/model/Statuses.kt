/*
 * Fixed lowercase status tags as compile-time constants; values are plain strings, not an enum.
 */
package jp.pelveno.lifearchive.domain.model

object Statuses {
    const val ORIGINAL = "original"
    const val AI_RESULT = "ai_result"
    const val EXTERNAL = "external"
    const val RECOVERED = "recovered"
}
