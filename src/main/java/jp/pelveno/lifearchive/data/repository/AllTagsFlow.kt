/*
 * Wraps a tag-string flow so every collection passes its emissions through AllTagsCollector.
 */
package jp.pelveno.lifearchive.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

    internal class AllTagsFlow(
        private val upstream: Flow<List<String>>,
    ) : Flow<List<String>> {
        override suspend fun collect(collector: FlowCollector<List<String>>) {
            // Each collect call builds a fresh wrapper, so separate collections share no state.
            upstream.collect(AllTagsCollector(collector))
        }
    }
