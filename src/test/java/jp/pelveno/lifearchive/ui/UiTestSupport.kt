package jp.pelveno.lifearchive.ui

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.rules.ActivityScenarioRule
import jp.pelveno.lifearchive.MainActivity
import jp.pelveno.lifearchive.domain.model.ArchiveRecord
import jp.pelveno.lifearchive.domain.model.RecordKind
import jp.pelveno.lifearchive.domain.model.Sources
import jp.pelveno.lifearchive.domain.usecase.SaveRequest
import jp.pelveno.lifearchive.testing.TestFolders
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubs.start.StartApp
import java.time.Duration

/** A screen tall enough for each screen's list to show whole, so taps land on visible nodes. */
const val TALL_SCREEN = "w480dp-h1800dp"

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Sets up a new record folder through the setup screen; the app is then on home. */
fun AppRule.startAtHome() {
    StartApp.pickFolder(this, TestFolders.newTree())
    TestFolders.awaitReindex()
}

/** Saves a record through the app's save use case, as the editor would. */
fun saveRecord(
    title: String,
    body: String,
    tags: List<String> = emptyList(),
    kind: RecordKind = RecordKind.NOTE,
    existing: ArchiveRecord? = null,
): ArchiveRecord = runBlocking {
    TestFolders.container.saveRecord.execute(
        SaveRequest(existing = existing, title = title, body = body, tags = tags, kind = kind, source = Sources.MANUAL),
    )
}

/**
 * Waits until [cond] holds, letting the main looper's clock move on (debounces and delays posted to
 * the main thread run) and background work finish.
 */
fun AppRule.waitFor(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!cond()) {
        if (System.currentTimeMillis() > end) throw AssertionError("$what not on screen: " + StartApp.screenTexts(this))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitForIdle()
        Thread.sleep(10)
    }
}

/** Waits until [text] is on the screen (substring when [sub]). */
fun AppRule.waitForText(text: String, sub: Boolean = false) =
    waitFor("'$text'") { onAllNodes(hasText(text, substring = sub)).fetchSemanticsNodes().isNotEmpty() }

fun AppRule.waitForDescription(desc: String) =
    waitFor("'$desc'") { onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty() }

fun AppRule.isShown(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
