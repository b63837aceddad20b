/*
 * Provides the fallback emission used when a summary flow fails.
 */
package jp.pelveno.lifearchive.data.repository

import jp.pelveno.lifearchive.domain.model.RecordSummary

import kotlinx.coroutines.flow.FlowCollector

// Fallback for the filtered flow: any upstream error yields an empty list.
internal suspend fun FlowCollector<List<RecordSummary>>.emitEmptyOnError(error: Throwable) {
    // Downstream sees an empty list, the same as a query with no matches.
    emit(emptyList())
}
