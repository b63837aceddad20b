/*
 * Drives the container's ImportSession against content URIs served by SourceFiles: setUp picks a
 * fresh folder and registers the provider, begin resets the session, starts a flow and waits for
 * analysis, and runImport runs it and waits for a report or an error. Results are checked from the
 * Markdown record files on disk, so begin must come before runImport, and each later begin starts
 * over from a reset.
 */
package jp.pelveno.lifearchive.data.importers

import androidx.test.ext.junit.runners.AndroidJUnit4
import jp.pelveno.lifearchive.data.ai.AiService
import jp.pelveno.lifearchive.data.local.AiJobEntity
import jp.pelveno.lifearchive.domain.model.RecordKind
import jp.pelveno.lifearchive.domain.usecase.SaveRequest
import jp.pelveno.lifearchive.testing.TestFolders
import jp.pelveno.lifearchive.util.Timestamps
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.Charset
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Shared and picked content through ImportSession as AppContainer builds it. */
@RunWith(AndroidJUnit4::class)
class ImportSessionTest {
    private lateinit var session: ImportSession

    @Before
    fun setUp() {
        TestFolders.pickFolder()
        session = TestFolders.container.importSession
        // Registering gives the provider a new empty directory for each test, so files written by
        // put never carry over.
        SourceFiles.register()
    }

    /** Starts a flow with [start] and returns the candidates once analysis ends. */
    private fun begin(start: ImportSession.() -> Unit): List<Candidate> {
        // Reset first, so candidates and reports from an earlier flow in the same test are gone
        // before the next one starts.
        session.reset()
        session.start()
        // Analysis runs in the background; the candidates are read only after the analyzing flag
        // drops.
        TestFolders.waitUntil { !session.state.value.analyzing }
        return session.state.value.candidates
    }

    private fun runImport(): ImportReport {
        session.run()
        TestFolders.waitUntil { session.state.value.let { it.report != null || it.errorMessage != null } }
        // A run that ends with an error message and no report fails here, with that message as the
        // failure text.
        return checkNotNull(session.state.value.report) { session.state.value.errorMessage.toString() }
    }

    /** Record Markdown files (not _meta, not the originals kept as attachments). */
    private fun records() = TestFolders.dir.walk()
        .filter { it.isFile && it.extension == "md" && "_meta" !in it.path && "90_Originals" !in it.path }.toList()

    /**
     * single() fails when no record, or more than one, contains the text.
     */
    private fun recordWith(text: String) = records().single { text in it.readText() }

    private fun zip(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { z ->
            entries.forEach { (name, text) -> z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry() }
        }
    }.toByteArray()

    @Test
    fun sharedTextAndTextFilesBecomeRecords() {
        val text = begin { beginShare(SharedPayload(text = "共有メモ本文\n二行目", subject = "共有の件名")) }
        assertEquals(CandidateType.TEXT, text.single().type)
        assertEquals(1, runImport().saved)
        // The share subject is kept in the saved record alongside the body.
        assertTrue(recordWith("共有メモ本文").readText().contains("共有の件名"))

        val files = begin {
            beginUris(listOf(
                SourceFiles.put("note.md", "# 見出し\nMD本文".toByteArray()),
                SourceFiles.put("sjis.txt", "シフトJISの本文".toByteArray(Charset.forName("windows-31j"))),
                SourceFiles.put("euc.txt", "EUC-JPの本文".toByteArray(Charset.forName("EUC-JP"))),
            ))
        }
        // The .md file is MARKDOWN and both .txt files, in windows-31j and EUC-JP, are PLAIN; the
        // next lines check each body was decoded to readable text.
        assertEquals(listOf(CandidateType.MARKDOWN, CandidateType.PLAIN, CandidateType.PLAIN), files.map { it.type })
        assertEquals(3, runImport().saved)
        listOf("MD本文", "シフトJISの本文", "EUC-JPの本文").forEach { recordWith(it) }
    }

    @Test
    fun sharedTextWithWaitingAiJobSavesAsThatJobsResult() {
        val c = TestFolders.container
        val source = runBlocking { c.saveRecord.execute(SaveRequest(null, "元の記録", "元の本文", emptyList(), RecordKind.NOTE, "manual")) }
        runBlocking {
            // A waiting job row is written straight into the ledger, so the next shared text is
            // taken as its reply.
            c.db.auxDao().putAiJob(AiJobEntity("job1", source.id, "summary", AiService.STATE_WAITING, "手動共有", Timestamps.nowIso(), null, null, 4, 12, false))
        }
        begin { beginShare(SharedPayload(text = "AIからの要約")) }
        assertEquals("job1", session.state.value.waitingAiJob?.id)
        assertEquals(1, runImport().saved)
        // The reply is saved under the 80_AI folder and the job moves to completed.
        assertTrue(recordWith("AIからの要約").path.contains("80_AI"))
        assertEquals(AiService.STATE_COMPLETED, runBlocking { c.db.auxDao().getAiJob("job1") }?.state)
    }

    @Test
    fun imageAndUnknownFileImportWhileUnreadableUriFails() {
        val cands = begin {
            beginUris(listOf(
                SourceFiles.put("photo.png", byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 1, 2, 3)),
                SourceFiles.uri("missing.txt"),
                SourceFiles.put("data.bin", byteArrayOf(9, 8, 7)),
            ))
        }
        // The unknown binary and the never-written file both land as OTHER; only the unopenable
        // one is not importable and carries a note.
        assertEquals(listOf(CandidateType.IMAGE, CandidateType.OTHER, CandidateType.OTHER), cands.map { it.type })
        val failed = cands[1]
        assertFalse(failed.importable)
        assertTrue(failed.note!!.isNotBlank())
        val report = runImport()
        // Two are saved, the image and the binary; the missing file adds no record.
        assertEquals(2, report.saved)
        assertEquals(2, records().size)
    }

    @Test
    fun plainZipImportsSafeEntriesAndKeepsOriginal() {
        // The third entry's name climbs out of the folder with "..", and the report notes it as
        // one skipped entry.
        val uri = SourceFiles.put("archive.zip", zip("memo/a.md" to "ZIPの本文A", "b.txt" to "ZIPの本文B", "../evil.txt" to "x"))
        assertEquals(CandidateType.ZIP, begin { beginUris(listOf(uri)) }.single().type)
        val report = runImport()
        assertEquals(2, report.saved) // a.md and b.txt; the ZIP itself is kept as one more record
        recordWith("ZIPの本文A")
        recordWith("ZIPの本文B")
        recordWith("ファイル 2 件を取り込みました。")
        assertTrue(report.notes.any { "1 件スキップ" in it })
    }

    @Test
    fun chatGptExportMakesOneRecordPerConversation() {
        // Two conversations: the first links a user message and an assistant reply through parent
        // and children, the second has an empty mapping.
        val json = """[
          {"id":"c1","title":"旅の相談","create_time":1700000000,"update_time":1700000100,"current_node":"n2","mapping":{
            "n1":{"parent":null,"children":["n2"],"message":{"author":{"role":"user"},"content":{"content_type":"text","parts":["京都のおすすめは？"]}}},
            "n2":{"parent":"n1","children":[],"message":{"author":{"role":"assistant"},"content":{"content_type":"text","parts":["嵐山です。"]}}}}},
          {"id":"c2","title":"空の会話","create_time":1700000200,"update_time":1700000200,"mapping":{}}
        ]"""
        val uri = SourceFiles.put("export.zip", zip("conversations.json" to json))
        assertEquals(CandidateType.CHATGPT_ZIP, begin { beginUris(listOf(uri)) }.single().type)
        val report = runImport()
        assertEquals(1, report.saved) // the empty conversation is skipped
        assertTrue(recordWith("嵐山です。").readText().contains("京都のおすすめは？"))
        recordWith("会話 1 件を取り込みました。") // the ZIP itself
        assertTrue(report.notes.any { "空の会話を 1 件スキップ" in it })
    }

    @Test
    fun sameFileTwiceIsFlaggedAndSkipped() {
        val uri = SourceFiles.put("same.txt", "同じ内容".toByteArray())
        // On the first import these bytes are not yet known, so the candidate is not flagged.
        assertFalse(begin { beginUris(listOf(uri)) }.single().duplicate)
        assertEquals(1, runImport().saved)

        val again = begin { beginUris(listOf(uri)) }.single()
        assertTrue(again.duplicate)
        // The repeat is flagged duplicate and unselected, so running the import saves nothing.
        assertFalse(again.selected)
        assertEquals(0, runImport().saved)
        assertEquals(1, records().size)
    }
}
