/*
 * Drives the record detail screen through MainActivity: open a record that has one earlier
 * version, restore that version, then delete the record. The record and its edit are saved through
 * the use case, so the second save leaves 最初の文 in history. The test expands the history, opens its
 * first entry and restores it. It confirms the deletion and expects the 01_Daily folder to hold no
 * Markdown file and _meta/trash to hold something.
 */
package jp.pelveno.lifearchive.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import jp.pelveno.lifearchive.MainActivity
import jp.pelveno.lifearchive.testing.TestFolders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.io.File

/** The detail shows the body, restores an older version from the history, and deletes via _meta/trash. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = TALL_SCREEN)
class RecordDetailScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun historyRestoreAndDelete() {
        rule.startAtHome()
        val first = saveRecord("日記", "最初の文")
        // Passing existing makes this an edit of the first record, so history gets one entry with
        // 最初の文.
        saveRecord("日記", "二番目の文", existing = first)
        // Waits until home shows the edited record before opening it.
        rule.waitForText("二番目の文")
        rule.onNodeWithText("日記").performClick()
        rule.waitForText("記録の詳細")

        rule.waitForText("▸ 履歴を表示")
        rule.onNodeWithText("▸ 履歴を表示").performClick()
        // History rows start with a number and ". ". Substring matching is needed because each row
        // holds more text.
        rule.waitForText("1. ", sub = true)
        rule.onNode(hasText("1. ", substring = true)).performClick()
        rule.waitForText("最初の文")
        rule.onNodeWithText("この版に戻す").performClick()
        rule.waitForText("この版に戻しました", sub = true)
        rule.waitForText("最初の文")

        rule.onNodeWithContentDescription("削除").performClick()
        // Deleting asks for confirmation; this taps the confirming button.
        rule.onNodeWithText("削除する").performClick()
        rule.waitForText("一覧を見る（0件）")
        // The test looks in 01_Daily for Markdown files left behind after the delete.
        val md = File(TestFolders.dir, "01_Daily").walk().filter { it.name.endsWith(".md") }.toList()
        assertEquals(emptyList<File>(), md)
        assertTrue(File(TestFolders.dir, "_meta/trash").listFiles()!!.isNotEmpty())
    }
}
