/*
 * Adapts an entity-list flow into a summary-list flow by routing each collection through
 * DerivedSummaryCollector, which converts every batch as it arrives.
 */
package jp.pelveno.lifearchive.data.repository

import jp.pelveno.lifearchive.data.local.RecordEntity

import jp.pelveno.lifearchive.domain.model.RecordSummary

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

    internal class DerivedSummaryFlow(
        private val upstream: Flow<List<RecordEntity>>,
        private val repository: RecordRepository,
    ) : Flow<List<RecordSummary>> {
        override suspend fun collect(collector: FlowCollector<List<RecordSummary>>) {
            // A new collector per collect call means concurrent collections share only the
            // repository.
            upstream.collect(DerivedSummaryCollector(collector, repository))
        }
    }
