/*
 * Holds per-category counts reported by one reindex run.
 */
package jp.pelveno.lifearchive.data.repository

data class ReindexResult(
    val indexed: Int,
    val duplicateIds: Int,
    val unreadable: Int,
    val externalFiles: Int,
    val modifiedOutside: Int,
)
