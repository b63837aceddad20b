/*
 * Turns each upstream batch of tag strings into one flat, deduplicated, sorted tag list.
 */
package jp.pelveno.lifearchive.data.repository

import kotlinx.coroutines.flow.FlowCollector

    // Each upstream string holds '|'-separated tags; emits the distinct non-blank tags in sorted order.
    internal class AllTagsCollector(
        private val downstream: FlowCollector<List<String>>,
    ) : FlowCollector<List<String>> {
        override suspend fun emit(value: List<String>) {
            // Example: ["b|a", "a||c"] gives ["a", "b", "c"], and the empty piece between "||" is
            // dropped by the blank filter.
            downstream.emit(value.flatMap { it.split('|') }.filter { it.isNotBlank() }.distinct().sorted())
        }
    }
