/*
 * Carries the masked text and the number of replacements DataMinimizer.mask made.
 */
package jp.pelveno.lifearchive.data.ai

data class MaskResult(val text: String, val count: Int)
