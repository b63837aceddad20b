/*
 * Maps each emitted list of RecordEntity rows to RecordSummary values, keeping order and count,
 * through the repository's toSummary.
 */
package jp.pelveno.lifearchive.data.repository

import jp.pelveno.lifearchive.data.local.RecordEntity

import jp.pelveno.lifearchive.domain.model.RecordSummary

import kotlinx.coroutines.flow.FlowCollector

    internal class DerivedSummaryCollector(
        private val downstream: FlowCollector<List<RecordSummary>>,
        private val repository: RecordRepository,
    ) : FlowCollector<List<RecordEntity>> {
        override suspend fun emit(value: List<RecordEntity>) {
            // An empty batch is forwarded as an empty list, not skipped.
            downstream.emit(value.map(repository::toSummary))
        }
    }
