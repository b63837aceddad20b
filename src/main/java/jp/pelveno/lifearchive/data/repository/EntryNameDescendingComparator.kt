/*
 * Orders store entries by name, highest first.
 */
package jp.pelveno.lifearchive.data.repository

import java.util.Comparator

import jp.pelveno.lifearchive.data.storage.SafDocumentStore

import kotlin.comparisons.compareValues

internal class EntryNameDescendingComparator : Comparator<SafDocumentStore.Entry> {
    /**
     * Swapping arguments reverses natural order: names "a", "c", "b" sort as "c", "b", "a".
     */
    override fun compare(a: SafDocumentStore.Entry, b: SafDocumentStore.Entry): Int =
        compareValues(b.name, a.name)
}
