/*
 * Drives the record list through MainActivity. Two records are saved through the use case, one a
 * NOTE tagged 旅行 and one of kind IMPORT. A search for 清水寺 must narrow the list to one row, and
 * clearing it must bring back both. The same happens for the kind filter and its reset. Finally,
 * opening a row must show that record's body.
 */
package jp.pelveno.lifearchive.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import jp.pelveno.lifearchive.MainActivity
import jp.pelveno.lifearchive.domain.model.RecordKind
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Full-text search, a kind filter, clearing, and opening a record from the list. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = TALL_SCREEN)
class RecordListScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun searchAndFilter() {
        rule.startAtHome()
        saveRecord("京都旅行", "清水寺を見た", tags = listOf("旅行"))
        // Kind IMPORT is what the 取込 option of the kind filter selects.
        saveRecord("買い物", "牛乳を買う", kind = RecordKind.IMPORT)
        rule.waitForText("一覧を見る（2件）")
        rule.onNodeWithText("一覧を見る（2件）").performClick()
        rule.waitForText("2 件")

        rule.onNodeWithText("記録・メモ・タグを検索").performTextInput("清水寺")
        // The count line changes to its filtered form, 1 件（絞り込み中）.
        rule.waitForText("1 件（絞り込み中）")
        assertFalse(rule.isShown("買い物"))
        rule.onNodeWithText("消す").performClick()
        rule.waitForText("2 件")

        rule.onNodeWithText("種類").performClick()
        // Matching only nodes inside the popup makes the tap hit the menu entry and not another
        // node with the same text.
        rule.onNode(hasText("取込") and hasAnyAncestor(isPopup())).performClick()
        rule.waitForText("1 件（絞り込み中）")
        assertFalse(rule.isShown("京都旅行"))
        rule.onNodeWithText("絞り込みを解除").performClick()
        rule.waitForText("2 件")

        // Opening a row shows the record's body, so the detail screen has loaded.
        rule.onNodeWithText("京都旅行").performClick()
        rule.waitForText("清水寺を見た")
    }
}
