/*
 * Counts from a restore or verify-only run, plus problem messages.
 */
package jp.pelveno.lifearchive.data.backup

data class RestoreResult(
    val verifyOnly: Boolean,
    val filesInBackup: Int,
    val verifiedOk: Int,
    val written: Int,
    val skippedIdentical: Int,
    val conflicts: Int,
    val problems: List<String>,
) {
    /**
     * With 10 files, 9 verified and no problems, success is still false.
     */
    val success: Boolean get() = problems.isEmpty() && verifiedOk == filesInBackup
}
