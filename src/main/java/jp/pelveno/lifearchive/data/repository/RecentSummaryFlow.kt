/*
 * Exposes an entity-list flow as a summary-list flow, converting each batch inside
 * RecentSummaryCollector as the upstream emits it.
 */
package jp.pelveno.lifearchive.data.repository

import jp.pelveno.lifearchive.data.local.RecordEntity

import jp.pelveno.lifearchive.domain.model.RecordSummary

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

    internal class RecentSummaryFlow(
        private val upstream: Flow<List<RecordEntity>>,
        private val repository: RecordRepository,
    ) : Flow<List<RecordSummary>> {
        override suspend fun collect(collector: FlowCollector<List<RecordSummary>>) {
            // A fresh collector per collect call keeps separate collections independent apart from
            // the shared repository.
            upstream.collect(RecentSummaryCollector(collector, repository))
        }
    }
