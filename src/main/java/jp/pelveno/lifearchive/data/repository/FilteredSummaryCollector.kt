/*
 * Converts each emitted RecordEntity batch to summaries one-to-one, in order, using the
 * repository's toSummary.
 */
package jp.pelveno.lifearchive.data.repository

import jp.pelveno.lifearchive.data.local.RecordEntity

import jp.pelveno.lifearchive.domain.model.RecordSummary

import kotlinx.coroutines.flow.FlowCollector

    internal class FilteredSummaryCollector(
        private val downstream: FlowCollector<List<RecordSummary>>,
        private val repository: RecordRepository,
    ) : FlowCollector<List<RecordEntity>> {
        override suspend fun emit(value: List<RecordEntity>) {
            // Empty batches still reach downstream, as an empty list.
            downstream.emit(value.map(repository::toSummary))
        }
    }
