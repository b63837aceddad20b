/*
 * Maps every emitted RecordEntity batch to a same-sized, same-order list of summaries through the
 * repository's toSummary.
 */
package jp.pelveno.lifearchive.data.repository

import jp.pelveno.lifearchive.data.local.RecordEntity

import jp.pelveno.lifearchive.domain.model.RecordSummary

import kotlinx.coroutines.flow.FlowCollector

    internal class RecentSummaryCollector(
        private val downstream: FlowCollector<List<RecordSummary>>,
        private val repository: RecordRepository,
    ) : FlowCollector<List<RecordEntity>> {
        override suspend fun emit(value: List<RecordEntity>) {
            // An empty batch produces an empty list downstream.
            downstream.emit(value.map(repository::toSummary))
        }
    }
