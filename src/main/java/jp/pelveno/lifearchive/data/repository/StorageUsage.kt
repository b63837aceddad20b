package jp.pelveno.lifearchive.data.repository

/** Storage metrics: file count, total bytes and record count. */
data class StorageUsage(val fileCount: Int, val totalBytes: Long, val recordCount: Int)
