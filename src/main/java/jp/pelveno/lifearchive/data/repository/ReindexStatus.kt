/*
 * Each re-index state is one of four cases: idle, running with progress counts, finished with a
 * result, or failed.
 */
package jp.pelveno.lifearchive.data.repository

/** State of a re-index run. */
sealed interface ReindexStatus {
    data object Idle : ReindexStatus
    data class Running(val done: Int, val total: Int) : ReindexStatus
    data class Finished(val result: ReindexResult) : ReindexStatus
    data class Failed(val message: String) : ReindexStatus
}
