/*
 * Maps a list index to the key of the draft at that index; an out-of-range index throws.
 */
package jp.pelveno.lifearchive.ui.home

import jp.pelveno.lifearchive.data.storage.EditorDraft

class ItemKeyAt(
  private val key: Function1<Any?, Any?>,
  private val items: List<@JvmSuppressWildcards EditorDraft>,
) : Function1<Int, Any?> {
  override operator fun invoke(i: Int) = key(items[i])
}
