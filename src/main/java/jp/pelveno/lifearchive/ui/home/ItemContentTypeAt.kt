/*
 * Maps a list index to the content type of the draft at that index through the given function,
 * which receives the draft itself.
 */
package jp.pelveno.lifearchive.ui.home

import jp.pelveno.lifearchive.data.storage.EditorDraft

class ItemContentTypeAt(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<@JvmSuppressWildcards EditorDraft>,
) : Function1<Int, Any?> {
  override operator fun invoke(i: Int) = contentType(items[i])
}
