/*
 * Immutable summary of a finished backup's counts, sizes and manifest digest.
 */
package jp.pelveno.lifearchive.data.backup

data class BackupResult(
    val fileCount: Int,
    val totalBytes: Long,
    val backupBytes: Long,
    val manifestSha256: String,
)
