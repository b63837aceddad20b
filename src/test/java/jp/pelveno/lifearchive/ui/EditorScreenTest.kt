/*
 * Drives MainActivity's Compose screens under Robolectric on the tall test screen. The first test
 * taps Save on an empty form and expects a validation message. It then fills title, body and tags,
 * picks a category and a privacy chip, and checks the single Markdown file written. The second
 * test saves a record through the use case, opens it and edits its body. It waits for the
 * autosaved draft and goes back twice, then resumes from home, restores the draft and saves. It
 * expects one history file with the old text, and no draft left.
 */
package jp.pelveno.lifearchive.ui

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import jp.pelveno.lifearchive.MainActivity
import jp.pelveno.lifearchive.testing.TestFolders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** A new note saved as Markdown in its category folder, the empty form refused, and an edit kept as a draft and restored. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = TALL_SCREEN)
class EditorScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun newNoteIsSavedAndEmptyFormRefused() {
        rule.startAtHome()
        rule.onNodeWithText("新規メモ").performClick()
        rule.waitForText("新規記録")
        rule.onNodeWithText("保存").performClick()
        // Saving with neither title nor body shows this message and leaves the form open.
        rule.waitForText("タイトルまたは本文を入力してください。")

        rule.onNodeWithText("タイトル（任意）").performTextInput("旅行の計画")
        rule.onNodeWithText("本文（Markdown）").performTextInput("京都へ行く")
        rule.onNodeWithText("タグ（カンマ区切り）").performTextInput("旅行, 計画")
        // 知識 sets the category and 機密 the privacy. The assertions below expect the 05_Knowledge
        // folder and "confidential" in the file.
        rule.onNodeWithText("知識").performClick()
        rule.onNodeWithText("機密").performClick()
        rule.onNodeWithText("保存").performClick()
        rule.waitForText("記録の詳細")

        // The walk covers the whole folder, so a file written anywhere else would break single().
        val saved = TestFolders.dir.walk().filter { it.name.endsWith(".md") }.toList()
        assertEquals("05_Knowledge", saved.single().parentFile!!.name)
        val md = saved.single().readText()
        assertTrue(md, md.contains("京都へ行く") && md.contains("旅行") && md.contains("confidential"))
    }

    @Test
    fun editIsKeptAsDraftAndOfferedOnReturn() {
        rule.startAtHome()
        // The record is saved through the use case, not the UI. Home picks it up on its own.
        val rec = saveRecord("会議メモ", "議題A")
        rule.waitForText("会議メモ")
        rule.onNodeWithText("会議メモ").performClick()
        rule.waitForDescription("編集")
        rule.onNodeWithContentDescription("編集").performClick()
        rule.waitForText("議題A")
        rule.onNodeWithText("議題A").performTextReplacement("議題B")
        // The autosave writes the draft 800 ms after the last change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The draft is stored off the main thread, so the test also polls until it can be loaded.
        TestFolders.waitUntil { TestFolders.container.drafts.loadEditing(rec.id) != null }

        rule.onNodeWithContentDescription("戻る").performClick()
        rule.waitForText("記録の詳細")
        rule.onNodeWithContentDescription("戻る").performClick()
        // Home offers to resume the record whose draft is still pending.
        rule.waitForText("編集中のメモ：会議メモ")
        rule.onNodeWithText("続きを書く").performClick()
        rule.waitForText("未保存の下書きがあります")
        rule.onNodeWithText("復元する").performClick()
        rule.waitForText("議題B")
        rule.onNodeWithText("保存").performClick()
        // A count of 1 shows that saving the restored draft edited the record instead of adding
        // one.
        rule.waitForText("一覧を見る（1件）")

        val history = File(TestFolders.dir, "_meta/history/${rec.id}").listFiles()!!
        // The single history file holds the text from before the edit, 議題A.
        assertEquals(1, history.size)
        assertTrue(history[0].readText().contains("議題A"))
        // Saving clears the draft.
        assertEquals(null, TestFolders.container.drafts.loadEditing(rec.id))
    }
}
