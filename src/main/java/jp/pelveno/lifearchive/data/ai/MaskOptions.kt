/*
 * Selects which masking passes DataMinimizer.mask runs. Every pass is on by default, with no extra
 * terms.
 */
package jp.pelveno.lifearchive.data.ai

import jp.pelveno.lifearchive.data.storage.AppSettings

/** マスキングの検出オプション（[AppSettings] から作れる）。 */
data class MaskOptions(
    val email: Boolean = true,
    val phone: Boolean = true,
    val longNumbers: Boolean = true,
    val terms: List<String> = emptyList()
) {
    companion object {
        /**
         * Copies the four mask settings from AppSettings in field order.
         */
        fun from(s: AppSettings) =
            MaskOptions(s.maskEmail, s.maskPhone, s.maskLongNumbers, s.maskTerms)
    }
}
