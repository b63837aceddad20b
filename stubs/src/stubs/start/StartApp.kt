/*
 * The start, in place of a device: Robolectric creates LifeArchiveApp from the manifest and launches
 * MainActivity as Android would, and this prints the texts on the screen. First with no record
 * folder set (the setup screen); then target/record-folder, served by the stand-in document
 * provider, is handed to the app as the folder picker's activity result (the home screen).
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs.start

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import jp.pelveno.lifearchive.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.documents.LocalDocumentsProvider
import java.io.File

@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        println("== No record folder set ==")
        println(screenTexts(rule).joinToString("\n"))
        val folder = File("target/record-folder")
        pickFolder(rule, LocalDocumentsProvider.register(folder))
        println("== Record folder ${folder.path} ==")
        println(screenTexts(rule).joinToString("\n"))
    }

    companion object {
        const val PICK_BUTTON = "保存先フォルダを選ぶ"

        /** Every text on the screen, top to bottom. */
        fun screenTexts(rule: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>): List<String> {
            rule.waitForIdle()
            return rule.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().flatMap { root ->
                fun walk(n: androidx.compose.ui.semantics.SemanticsNode): List<String> =
                    (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                        listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
                        n.children.flatMap { walk(it) }
                walk(root)
            }
        }

        /** Taps the setup button and answers the folder picker with [tree], as the system would. */
        fun pickFolder(rule: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>, tree: Uri) {
            rule.onNodeWithText(PICK_BUTTON).performClick()
            rule.waitForIdle()
            val activity = shadowOf(rule.activity)
            val request = activity.nextStartedActivityForResult
            val result = Intent().setData(tree).addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
            )
            activity.receiveResult(request.intent, Activity.RESULT_OK, result)
            // Setup shows its error in a banner and stays: that screen is printed with the failure.
            runCatching { rule.waitUntil(20_000) { rule.onAllNodesWithText(PICK_BUTTON).fetchSemanticsNodes().isEmpty() } }
                .onFailure { println("Setup did not finish: " + screenTexts(rule)); throw it }
        }
    }
}
