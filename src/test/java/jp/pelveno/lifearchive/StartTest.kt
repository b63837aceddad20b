package jp.pelveno.lifearchive

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import jp.pelveno.lifearchive.testing.TestFolders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.start.StartApp

/** Start and setup: the app opens setup with no folder, and home once a folder is picked and set up. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensSetupThenHomeAfterPickingFolder() {
        assertTrue(StartApp.screenTexts(rule).contains(StartApp.PICK_BUTTON))
        val tree = TestFolders.newTree()
        StartApp.pickFolder(rule, tree)
        val c = TestFolders.container
        assertEquals(tree.toString(), c.settings.current.treeUri)
        assertEquals(StorageStatus.OK, c.storageStatus.value)
        assertTrue(java.io.File(TestFolders.dir, "_meta/schema-version.json").isFile)
    }
}
