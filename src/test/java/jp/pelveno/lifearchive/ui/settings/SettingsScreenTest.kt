package jp.pelveno.lifearchive.ui.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.annotation.StringRes
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import jp.pelveno.lifearchive.MainActivity
import jp.pelveno.lifearchive.R
import jp.pelveno.lifearchive.data.ai.DataMinimizer
import jp.pelveno.lifearchive.data.ai.MaskOptions
import jp.pelveno.lifearchive.testing.TestFolders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.start.StartApp
import java.io.File
import java.nio.file.Files

/** Settings and backup on the settings screen, opened from home with a picked record folder. */
@RunWith(AndroidJUnit4::class)
class SettingsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun str(@StringRes id: Int, vararg args: Any): String = rule.activity.getString(id, *args)

    private fun node(text: String): SemanticsNodeInteraction = rule.onNode(hasText(text))

    private fun shown(text: String): Boolean =
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = runCatching { rule.waitUntil(60_000) { shown(text) } }
        .getOrElse { throw AssertionError("\"$text\" not in ${StartApp.screenTexts(rule)}", it) }

    /** The switches in screen order: AI, email, phone, long numbers. */
    private fun switch(index: Int) = rule.onAllNodes(isToggleable())[index].performScrollTo().performClick()

    /** Home with a new record folder holding one Markdown file, then the settings screen. */
    private fun openSettings(): File {
        StartApp.pickFolder(rule, TestFolders.newTree())
        TestFolders.awaitReindex()
        File(TestFolders.dir, "a.md").writeText("# メモ\n本文\n")
        rule.onNodeWithContentDescription("設定").performClick()
        rule.waitForIdle()
        return TestFolders.dir
    }

    @Test
    fun folderUsageReindexAndMaskSettings() {
        val dir = openSettings()
        val c = TestFolders.container
        waitFor(str(R.string.settings_folder, dir.name))

        node(str(R.string.settings_load_usage)).performScrollTo().performClick()
        waitFor(str(R.string.settings_storage_usage, dir.walkTopDown().count { it.isFile }, "").trimEnd())
        node(str(R.string.settings_reindex)).performScrollTo().performClick()
        waitFor(str(R.string.settings_indexed, 1))

        val text = "連絡 taro@example.com / 03-1234-5678 / 1234567812345678 / 山田さん"
        fun masked() = DataMinimizer.mask(text, MaskOptions.from(c.settings.current)).text
        assertEquals("連絡 [メールアドレス] / [電話番号] / [数字列] / 山田さん", masked())
        switch(1)
        switch(2)
        switch(3)
        node(str(R.string.settings_mask_terms_hint)).performScrollTo().performTextInput(" 山田 \n\n")
        rule.waitForIdle()
        assertEquals("連絡 taro@example.com / 03-1234-5678 / 1234567812345678 / [伏せ字]さん", masked())
        assertEquals(listOf("山田"), c.settings.current.maskTerms)

        assertEquals(false, c.settings.current.aiEnabled)
        switch(0)
        assertEquals(true, c.settings.current.aiEnabled)
    }

    @Test
    fun passphraseRulesThenPickersReachExportAndVerify() {
        openSettings()
        val activity = shadowOf(rule.activity)
        val backup = Files.createTempDirectory("backup").resolve("b.labk").toFile()

        node(str(R.string.settings_export)).performScrollTo().performClick()
        val ok = node(str(R.string.common_ok))
        val pass = node(str(R.string.settings_passphrase_enter))
        val confirm = node(str(R.string.settings_passphrase_confirm))
        ok.assertIsNotEnabled()
        pass.performTextInput("1234567")
        confirm.performTextInput("1234567")
        ok.assertIsNotEnabled() // 7 characters
        pass.performTextInput("8")
        ok.assertIsNotEnabled() // confirmation differs
        node(str(R.string.settings_passphrase_mismatch)).assertExists()
        confirm.performTextInput("8")
        ok.assertIsEnabled().performClick()

        // The save picker is asked only now; its answer starts the export.
        val create = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.action)
        assertTrue(create.intent.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("LifeArchive_\\d{8}\\.labk")))
        activity.receiveResult(create.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(backup)))
        waitFor("バックアップを作成しました。")
        node(str(R.string.settings_backup_dismiss)).performScrollTo().performClick()
        rule.waitUntil { !shown("バックアップを作成しました。") }

        // Verify: the file is picked first, then a passphrase without length rule or confirmation.
        node(str(R.string.settings_restore_verify)).performScrollTo().performClick()
        val open = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.action)
        activity.receiveResult(open.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(backup)))
        rule.waitForIdle()
        confirm.assertDoesNotExist()
        pass.performTextInput("12345678")
        ok.performClick()
        waitFor("検証に成功しました。")

        // The logs list what the backup and the verification did.
        node(str(R.string.settings_show_logs)).performScrollTo().performClick()
        waitFor("backup_verify:")
        assertTrue(shown("[ok]"))
    }
}
