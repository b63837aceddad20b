/*
 * Turns a flow of entity lists into a flow of summary lists by wrapping each collection in
 * FilteredSummaryCollector, with no buffering between them.
 */
package jp.pelveno.lifearchive.data.repository

import jp.pelveno.lifearchive.data.local.RecordEntity

import jp.pelveno.lifearchive.domain.model.RecordSummary

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

    internal class FilteredSummaryFlow(
        private val upstream: Flow<List<RecordEntity>>,
        private val repository: RecordRepository,
    ) : Flow<List<RecordSummary>> {
        override suspend fun collect(collector: FlowCollector<List<RecordSummary>>) {
            // Each collect call gets its own collector; only the repository is shared.
            upstream.collect(FilteredSummaryCollector(collector, repository))
        }
    }
