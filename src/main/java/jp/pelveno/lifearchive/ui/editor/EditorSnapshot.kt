package jp.pelveno.lifearchive.ui.editor

import jp.pelveno.lifearchive.domain.model.Category
import jp.pelveno.lifearchive.domain.model.Privacy

/**
 * エディタの編集内容のスナップショット。data class の等価比較で、自動保存が基準との差を一度で判定する。
 */
internal data class EditorSnapshot(
    val title: String,
    val body: String,
    val tags: String,
    val category: Category,
    val privacy: Privacy,
)
