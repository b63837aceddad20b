/*
 * Builds the banner for the draft at a given index, with a resume button that hands that same
 * draft to the callback.
 */
package jp.pelveno.lifearchive.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import jp.pelveno.lifearchive.data.storage.EditorDraft
import jp.pelveno.lifearchive.ui.common.Banner

class DraftItemContent(
  private val items: List<@JvmSuppressWildcards EditorDraft>,
  private val onResumeDraft: (EditorDraft) -> Unit,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    i: Int,
  ) {
    val draft: EditorDraft = items[i]
    // Only the exact key "new" gets the new-note label; every other key counts as an edit.
    val label = if (draft.key == "new") "新規メモ" else "編集中のメモ"
    // Untitled drafts show their first body line, or a placeholder when that is blank too.
    val draftTitle: String = if (draft.title.isBlank()) {
      val firstLine: String = draft.body.lineSequence().firstOrNull() ?: ""
      if (!firstLine.isBlank()) firstLine else "(無題)"
    } else {
      draft.title
    }
    // Example: key "new", blank title, body "Buy milk\nEggs" gives "新規メモ：Buy milk"; longer names
    // are cut to 30 chars.
    val description: String = "$label：${draftTitle.take(30)}"
    Banner(
        description,
        actionLabel = "続きを書く",
        onAction = { onResumeDraft(draft) },
    )
  }
}
