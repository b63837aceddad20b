/*
 * Defines privacy levels, each with a stored key and a display label.
 */
package jp.pelveno.lifearchive.domain.model

enum class Privacy(val key: String, val label: String) {
    PRIVATE("private", "個人"),
    WORK("work", "仕事"),
    CONFIDENTIAL("confidential", "機密");

    companion object {
        /**
         * A null or unknown key falls back to PRIVATE.
         */
        fun fromKey(key: String?): Privacy = entries.find { it.key == key } ?: PRIVATE
    }
}
