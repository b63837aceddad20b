/*
 * Immutable search criteria for records, where every field defaults to an empty query or null.
 */
package jp.pelveno.lifearchive.data.repository

import jp.pelveno.lifearchive.domain.model.Category
import jp.pelveno.lifearchive.domain.model.RecordKind

data class RecordFilter(
    val query: String = "",
    val kind: RecordKind? = null,
    val category: Category? = null,
    val tag: String? = null,
    val fromEpoch: Long? = null,
    val toEpoch: Long? = null
)
