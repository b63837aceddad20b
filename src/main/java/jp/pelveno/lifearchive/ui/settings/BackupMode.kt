package jp.pelveno.lifearchive.ui.settings

/**
 * Names three backup operations: export, verify and restore.
 */
enum class BackupMode { EXPORT, VERIFY, RESTORE }
