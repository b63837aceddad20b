/*
 * Runs ReindexWorker through WorkManager over a folder whose files were changed behind the app,
 * then checks the counts it reports. The test saves two records, then edits the folder directly.
 * It copies one file to another folder, so one id appears twice. It rewrites the other file's
 * body, adds a Markdown file with no front matter, and adds a symbolic link to a file that does
 * not exist. It records the id of the reindex run that setup queued and waits only for a run with
 * a different id. The final status and the index size must then reflect these cases.
 */
package jp.pelveno.lifearchive.data.repository

import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import jp.pelveno.lifearchive.domain.model.Category
import jp.pelveno.lifearchive.domain.model.RecordKind
import jp.pelveno.lifearchive.domain.model.Sources
import jp.pelveno.lifearchive.domain.usecase.SaveRequest
import jp.pelveno.lifearchive.testing.TestFolders
import jp.pelveno.lifearchive.workers.ReindexWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.nio.file.Files

/** ReindexWorker through WorkManager rebuilds the index from the folder and reports its counts. */
@RunWith(AndroidJUnit4::class)
class ReindexTest {
    private val c get() = TestFolders.container

    /**
     * Setup's run and the manual run share the unique name "reindex", so this list can hold both
     * runs.
     */
    private fun reindexWork() = WorkManager.getInstance(TestFolders.app).getWorkInfosForUniqueWork("reindex").get()

    @Test
    fun reindexWorkerCountsIndexedDuplicateUnreadableExternalAndModified() {
        TestFolders.pickFolder()
        // After pickFolder exactly one run exists, the one setup queued. Its id lets the later
        // wait ignore it.
        val setupRun = reindexWork().single().id
        val (a, b) = runBlocking {
            listOf("一つ目", "二つ目").map { t ->
                c.saveRecord.execute(SaveRequest(existing = null, title = t, body = "${t}の本文", tags = emptyList(),
                    kind = RecordKind.NOTE, source = Sources.MANUAL, category = Category.DAILY))
            }
        }
        val dir = TestFolders.dir
        File(dir, a.relPath).copyTo(File(dir, "03_Work/copy.md"))                    // duplicate id
        File(dir, b.relPath).let { it.writeText(it.readText().replace("二つ目の本文", "外で書き換え")) } // modified
        File(dir, "00_Inbox/plain.md").writeText("# 外部メモ\nフロントマターなし")       // external
        // nowhere.md is never created, so the link cannot be read.
        Files.createSymbolicLink(File(dir, "04_Personal/gone.md").toPath(), File(dir, "nowhere.md").toPath()) // unreadable

        ReindexWorker.enqueue(TestFolders.app, true)
        // The enqueue is written in the background: wait for the new run, not the finished one of setup.
        val newRun = { reindexWork().filter { it.id != setupRun } }
        TestFolders.waitUntil { newRun().let { it.isNotEmpty() && it.all { w -> w.state.isFinished } } }

        assertEquals(WorkInfo.State.SUCCEEDED, newRun().single().state)
        // The counts follow the order in the test's name. Three files are indexed: the two saved
        // files and plain.md. There is one duplicate, one unreadable link, one external file and
        // one modified file.
        assertEquals(ReindexStatus.Finished(ReindexResult(3, 1, 1, 1, 1)), c.repository.reindexStatus.value)
        assertEquals(3, runBlocking { c.repository.indexedCount() })
    }
}
