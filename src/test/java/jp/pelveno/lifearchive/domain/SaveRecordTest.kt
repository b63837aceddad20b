/*
 * Exercises the save use case and the repository under Robolectric, looking at the record folder
 * on disk as well as at the returned records. Each test starts from a freshly picked folder and
 * waits for setup's reindex. The save helper always uses the title 会議 and the tag 仕事, and can
 * attach a five-byte photo written to the cache directory. The tests cover attachment placement,
 * history kept on edit and restore, deletion into _meta/trash, journal replay after a save that
 * failed, and setup refusing a folder with a newer schema version.
 */
package jp.pelveno.lifearchive.domain

import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import jp.pelveno.lifearchive.domain.model.ArchiveRecord
import jp.pelveno.lifearchive.domain.model.Category
import jp.pelveno.lifearchive.domain.model.RecordKind
import jp.pelveno.lifearchive.domain.model.Sources
import jp.pelveno.lifearchive.domain.usecase.AttachmentSource
import jp.pelveno.lifearchive.domain.usecase.NewAttachment
import jp.pelveno.lifearchive.domain.usecase.PendingSaveException
import jp.pelveno.lifearchive.domain.usecase.SaveRequest
import jp.pelveno.lifearchive.testing.TestFolders
import jp.pelveno.lifearchive.ui.setup.SetupViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

/** Editor and detail work at use-case level: save, edit with history, restore, delete through trash, replay at start-up. */
@RunWith(AndroidJUnit4::class)
class SaveRecordTest {
    private val c get() = TestFolders.container
    private val dir get() = TestFolders.dir
    /**
     * These five known bytes are compared byte for byte with the attachment copied into the
     * folder.
     */
    private val photo = byteArrayOf(1, 2, 3, 4, 5)

    @Before
    fun setUp() {
        TestFolders.pickFolder()
        TestFolders.waitUntil {
            WorkManager.getInstance(TestFolders.app).getWorkInfosForUniqueWork("reindex").get().all { it.state.isFinished }
        }
    }

    /**
     * A null existing creates a new record; a non-null existing edits that record. The photo
     * source file is rewritten on every call.
     */
    private fun save(existing: ArchiveRecord? = null, body: String = "本文", category: Category = Category.WORK,
                     attach: Boolean = false) = runBlocking {
        val src = File(TestFolders.app.cacheDir, "photo.png").apply { writeBytes(photo) }
        c.saveRecord.execute(SaveRequest(existing = existing, title = "会議", body = body, tags = listOf("仕事"),
            kind = RecordKind.NOTE, source = Sources.MANUAL, category = category,
            newAttachments = if (attach) listOf(NewAttachment(AttachmentSource.LocalFile(src), "photo.png", "image/png")) else emptyList()))
    }

    /**
     * orEmpty turns a missing directory into an empty list instead of a null.
     */
    private fun files(sub: String) = File(dir, sub).listFiles().orEmpty().toList()

    @Test
    fun savesNoteWithAttachmentIntoCategoryFolder() {
        val r = save(attach = true)
        // Category WORK puts the file under 03_Work. The relPath is the failure message.
        assertTrue(r.relPath, r.relPath.startsWith("03_Work/") && File(dir, r.relPath).isFile)
        val a = r.attachments.single()
        assertTrue(a.path.startsWith("90_Originals/images/"))
        assertArrayEquals(photo, File(dir, a.path).readBytes())
        // The record returned by the save must equal the one loaded back from storage.
        assertEquals(r, runBlocking { c.repository.load(r.id) })
        // A completed save leaves no journal entry behind.
        assertEquals(0, c.saveRecord.pendingJournalCount())
    }

    @Test
    fun editKeepsOldTextInHistoryAndRestoreBringsItBack() {
        val first = save(body = "最初の本文")
        // Editing keeps the file at the same path.
        val edited = save(existing = first, body = "書き換えた本文")
        assertEquals(first.relPath, edited.relPath)
        // History is kept per record id. After one edit it holds one file, which contains the text
        // from before the edit.
        assertTrue(files("_meta/history/${first.id}").single().readText().contains("最初の本文"))
        val h = runBlocking { c.repository.history(first.id) }.single()
        val old = runBlocking { c.repository.readHistory(h) }!!
        assertEquals("最初の本文", old.body)
        val restored = save(existing = edited, body = old.body)
        // The text after "---\n\n" is the body, so the front matter closes and a blank line comes
        // before the body.
        assertEquals("最初の本文", File(dir, restored.relPath).readText().substringAfter("---\n\n"))
        // Restoring is itself an edit, so it adds a second history entry.
        assertEquals(2, runBlocking { c.repository.history(first.id) }.size)
    }

    @Test
    fun deleteMovesTextToTrashAndRemovesAttachmentsOnlyWhenAsked() {
        val keep = save(attach = true)
        runBlocking { c.repository.delete(keep, deleteAttachments = false) }
        assertFalse(File(dir, keep.relPath).exists())
        // With deleteAttachments false, the attachment file stays on disk after the Markdown file
        // is gone.
        assertTrue(File(dir, keep.attachments.single().path).exists())
        assertNull(runBlocking { c.repository.load(keep.id) })
        val drop = save(attach = true)
        runBlocking { c.repository.delete(drop, deleteAttachments = true) }
        assertFalse(File(dir, drop.attachments.single().path).exists())
        val trash = files("_meta/trash").map { it.readText() }
        // Both deleted texts are in the trash, told apart by their "id: " front-matter lines.
        assertEquals(2, trash.size)
        assertTrue(trash.any { it.contains("id: ${drop.id}") } && trash.any { it.contains("id: ${keep.id}") })
    }

    @Test
    fun interruptedSaveIsReplayedAtStartup() {
        // Replacing the category folder with a plain file of the same name makes the write fail.
        // The save throws PendingSaveException and leaves exactly one journal entry.
        val folder = File(dir, "04_Personal").apply { deleteRecursively(); writeText("") } // blocks the save
        assertTrue(runCatching { save(category = Category.PERSONAL) }.exceptionOrNull() is PendingSaveException)
        assertEquals(1, c.saveRecord.pendingJournalCount())
        folder.delete()
        // The journal replay runs in the background, so the test waits for the pending count to
        // reach zero.
        c.onStartup()
        TestFolders.waitUntil { c.saveRecord.pendingJournalCount() == 0 }
        val md = files("04_Personal").single()
        // The replayed file ends with the helper's default body, 本文, right after the front matter.
        assertTrue(md.readText().endsWith("---\n\n本文"))
    }

    @Test
    fun setupRefusesFolderOfNewerSchema() {
        // newTree only makes a folder and does not run setup, so the schema file can be written
        // before onPicked reads it.
        val tree: Uri = TestFolders.newTree()
        File(TestFolders.dir, "_meta").mkdirs()
        File(TestFolders.dir, "_meta/schema-version.json").writeText("""{"schema_version": 2}""")
        val vm = SetupViewModel(c)
        vm.onPicked(tree)
        // Waiting for either outcome means a refusal fails the assertion instead of timing out.
        TestFolders.waitUntil { vm.error != null || vm.done }
        assertTrue(vm.error.toString(), vm.error!!.contains("スキーマ 2"))
    }
}
