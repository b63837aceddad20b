package jp.pelveno.lifearchive.ui.editor

import jp.pelveno.lifearchive.domain.model.Category
import jp.pelveno.lifearchive.domain.model.Privacy

/** エディタの編集内容のスナップショット。 */
private data class EditorSnapshot(
    val title: String,
    val body: String,
    val tags: String,
    val category: Category,
    val privacy: Privacy,
)
