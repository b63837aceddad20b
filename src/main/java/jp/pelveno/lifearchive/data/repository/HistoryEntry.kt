/*
 * Immutable value pairing a name and URI string with a Long size.
 */
package jp.pelveno.lifearchive.data.repository

data class HistoryEntry(
    val name: String,
    val uri: String,
    val size: Long
)
