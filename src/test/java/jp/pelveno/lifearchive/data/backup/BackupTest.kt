package jp.pelveno.lifearchive.data.backup

import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import jp.pelveno.lifearchive.testing.TestFolders
import jp.pelveno.lifearchive.ui.settings.SettingsViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.nio.file.Files

/** Encrypted export, verify and restore through the container's BackupManager and SettingsViewModel. */
@RunWith(AndroidJUnit4::class)
class BackupTest {

    private val pass get() = "correct horse".toCharArray()

    /** A record folder set up and filled with a note, a nested binary file and an empty file. */
    private fun filledFolder(): File {
        TestFolders.pickFolder()
        val dir = TestFolders.dir
        File(dir, "notes").mkdirs()
        File(dir, "notes/a.md").writeText("# メモ\n本文\n")
        File(dir, "files/2025").mkdirs()
        File(dir, "files/2025/b.bin").writeBytes(ByteArray(300_000) { (it * 31).toByte() })
        File(dir, "notes/empty.txt").writeBytes(ByteArray(0))
        return dir
    }

    /** Relative path to bytes of every file under [dir], except the conflict folder. */
    private fun contents(dir: File): Map<String, List<Byte>> = dir.walkTopDown().filter { it.isFile }
        .map { it.relativeTo(dir).invariantSeparatorsPath to it.readBytes().toList() }
        .filterNot { it.first.startsWith("_meta/restore_conflicts/") }.toMap()

    private fun exportTo(file: File): BackupResult = runBlocking {
        TestFolders.container.backup.export(Uri.fromFile(file), pass) {}
    }

    private fun restore(file: File, verifyOnly: Boolean): RestoreResult = runBlocking {
        TestFolders.container.backup.restore(Uri.fromFile(file), pass, verifyOnly) {}
    }

    @Test
    fun exportVerifyAndRestoreWithConflicts() {
        val source = contents(filledFolder())
        val backup = Files.createTempDirectory("backup").resolve("LifeArchive.labk").toFile()

        val exported = exportTo(backup)
        assertEquals(source.size, exported.fileCount)
        assertEquals(source.values.sumOf { it.size.toLong() }, exported.totalBytes)
        assertEquals(backup.length(), exported.backupBytes)

        val verified = restore(backup, verifyOnly = true)
        assertTrue(verified.problems.toString(), verified.success)
        assertEquals(source.size, verified.verifiedOk)
        assertEquals(0, verified.written)

        // Into an empty folder: every file is written, byte for byte.
        TestFolders.newTree()
        val empty = TestFolders.dir
        val first = restore(backup, verifyOnly = false)
        assertTrue(first.problems.toString(), first.success)
        assertEquals(source.size, first.written)
        assertEquals(source, contents(empty))

        // Into the same folder again: identical files are skipped.
        val again = restore(backup, verifyOnly = false)
        assertEquals(0, again.written)
        assertEquals(source.size, again.skippedIdentical)

        // A file changed since the backup stays, and the backup's copy goes to _meta/restore_conflicts.
        File(empty, "notes/a.md").writeText("変更後")
        val conflict = restore(backup, verifyOnly = false)
        assertEquals(1, conflict.conflicts)
        assertEquals(source.size - 1, conflict.skippedIdentical)
        assertEquals("変更後", File(empty, "notes/a.md").readText())
        val moved = File(empty, "_meta/restore_conflicts").walkTopDown().single { it.isFile }
        assertTrue(moved.invariantSeparatorsPath.endsWith("/notes/a.md"))
        assertArrayEquals(source.getValue("notes/a.md").toByteArray(), moved.readBytes())

        // A folder now standing where a backed-up file was keeps its contents; the file goes to conflicts.
        File(empty, "notes/empty.txt").delete()
        File(empty, "notes/empty.txt").mkdir()
        File(empty, "notes/empty.txt/keep.md").writeText("残す")
        assertEquals(2, restore(backup, verifyOnly = false).conflicts) // notes/a.md is still changed
        assertEquals("残す", File(empty, "notes/empty.txt/keep.md").readText())
        assertTrue(File(empty, "_meta/restore_conflicts").walkTopDown().any { it.isFile && it.name == "empty.txt" })
    }

    @Test
    fun wrongPassphraseAndTruncatedFileAreReported() {
        filledFolder()
        val backup = Files.createTempDirectory("backup").resolve("LifeArchive.labk").toFile()
        exportTo(backup)
        val truncated = File(backup.parentFile, "truncated.labk")
        truncated.writeBytes(backup.readBytes().copyOf(backup.length().toInt() - 20))

        val vm = SettingsViewModel(TestFolders.container)
        fun report(file: File, pass: CharArray, verifyOnly: Boolean): String {
            vm.restore(Uri.fromFile(file), pass, verifyOnly)
            TestFolders.waitUntil { !vm.backupBusy }
            assertTrue(vm.backupFailed)
            assertTrue("passphrase not cleared", pass.all { it == '\u0000' })
            return vm.backupReport!!
        }
        assertEquals("パスフレーズが違うか、ファイルが破損・改ざんされています。", report(backup, "wrong pass".toCharArray(), true))
        assertEquals("バックアップファイルが途中で切れています。", report(truncated, pass, false))
        // Nothing was restored from either file.
        assertTrue(!File(TestFolders.dir, "_meta/restore_conflicts").exists())
    }
}
