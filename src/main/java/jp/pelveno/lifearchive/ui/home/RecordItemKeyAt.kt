/*
 * Works like the draft key adapter, but over record summaries; the index must be in range.
 */
package jp.pelveno.lifearchive.ui.home

import jp.pelveno.lifearchive.domain.model.RecordSummary

class RecordItemKeyAt(
  private val key: Function1<Any?, Any?>,
  private val items: List<@JvmSuppressWildcards RecordSummary>,
) : Function1<Int, Any?> {
  override operator fun invoke(i: Int) = key(items[i])
}
