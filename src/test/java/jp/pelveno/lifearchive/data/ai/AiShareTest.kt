/*
 * Tests the manual AI sharing path on a freshly picked test folder: masking of contact details,
 * the settings switch that gates sharing, the chooser intent, the waiting job row in the ledger,
 * and saving a returned reply as a new record linked to its source. Each sharing test saves a
 * record through the container first and builds a preview, which approveAndBuildIntent takes.
 */
package jp.pelveno.lifearchive.data.ai

import android.content.Intent
import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import jp.pelveno.lifearchive.domain.model.Category
import jp.pelveno.lifearchive.domain.model.RecordKind
import jp.pelveno.lifearchive.domain.model.Sources
import jp.pelveno.lifearchive.domain.model.Statuses
import jp.pelveno.lifearchive.domain.usecase.AppException
import jp.pelveno.lifearchive.domain.usecase.AttachmentSource
import jp.pelveno.lifearchive.domain.usecase.NewAttachment
import jp.pelveno.lifearchive.domain.usecase.SaveRequest
import jp.pelveno.lifearchive.testing.TestFolders
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

/** AI manual share through the container's AiService, SaveRecordUseCase, repository and ledger. */
@RunWith(AndroidJUnit4::class)
class AiShareTest {

    @Test
    fun maskingCountsAndPlaceholders() {
        val text = "連絡 taro.y@example.com / 03-1234-5678 / 1234567812345678 / 0123-4567 / 山田さん"
        val r = DataMinimizer.mask(text, MaskOptions(terms = listOf("山田", " ")))
        // Four replacements are made: the email, the phone number, the 16-digit run and the listed
        // term; the blank term and the short hyphenated number change nothing.
        assertEquals(4, r.count)
        assertEquals("連絡 [メールアドレス] / [電話番号] / [数字列] / 0123-4567 / [伏せ字]さん", r.text)
        // With every pattern switched off and no terms, the text comes back unchanged with a count
        // of zero.
        val off = DataMinimizer.mask(text, MaskOptions(email = false, phone = false, longNumbers = false))
        assertEquals(MaskResult(text, 0), off)
    }

    @Test
    fun approveSharesAndReplyIsSavedAsLinkedAiRecord() = runBlocking {
        TestFolders.pickFolder()
        val c = TestFolders.container
        val src = c.saveRecord.execute(
            SaveRequest(
                existing = null, title = "会議メモ", body = "連絡先 taro@example.com に送る",
                tags = emptyList(), kind = RecordKind.NOTE, source = Sources.MANUAL,
            ),
        )
        // The preview uses the current settings, and the one email address in the body is its only
        // masked item.
        val preview = c.ai.buildPreview(src, AiOperation.SUMMARY, MaskOptions.from(c.settings.current))
        assertEquals(1, preview.maskedCount)

        // The feature is off until settings turn it on: nothing is shared and no ledger row is written.
        try { c.ai.approveAndBuildIntent(preview); fail("approved while off") } catch (_: AppException) { }
        assertTrue(c.db.auxDao().observeAiJobs(src.id).first().isEmpty())

        c.settings.update { it.copy(aiEnabled = true) }
        // The chooser wraps the real ACTION_SEND intent, which is read back below through
        // EXTRA_INTENT.
        val (jobId, chooser) = c.ai.approveAndBuildIntent(preview)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        val sent = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(sent.contains("[メールアドレス]") && !sent.contains("taro@example.com"))
        // single() also proves approval wrote exactly one ledger row, in the waiting state under
        // the returned id.
        val waiting = c.db.auxDao().observeAiJobs(src.id).first().single()
        assertEquals(jobId, waiting.id)
        assertEquals(AiService.STATE_WAITING, waiting.state)

        // The reply coming back for the waiting job (share sheet route of FileImporter).
        val saved = c.ai.saveResultForJob(jobId, "  ・要点1\n・要点2  ")
        assertTrue(saved.id != src.id)
        assertEquals(Category.AI, saved.category)
        assertTrue(File(TestFolders.dir, saved.relPath).isFile)
        val reloaded = c.repository.load(saved.id)!!
        assertEquals(src.id, reloaded.sourceRecordId)
        assertEquals(Sources.AI, reloaded.source)
        assertEquals(Statuses.AI_RESULT, reloaded.status)
        assertEquals(RecordKind.AI_SUMMARY, reloaded.kind)
        assertTrue(reloaded.body.startsWith("・要点1\n・要点2"))
        // The new record is the only one derived from the source, and the source body keeps its
        // unmasked text.
        assertEquals(listOf(saved.id), c.repository.observeDerived(src.id).first().map { it.id })
        assertEquals("連絡先 taro@example.com に送る", c.repository.load(src.id)!!.body)
        val done = c.db.auxDao().getAiJob(jobId)!!
        assertEquals(AiService.STATE_COMPLETED, done.state)
        // Completing the job stores the new record's Markdown URI and a completion time.
        assertEquals(saved.mdUri, done.resultUri)
        assertNotNull(done.completedAt)
    }

    @Test
    fun audioIsSharedThroughFileProvider() = runBlocking {
        TestFolders.pickFolder()
        val c = TestFolders.container
        c.settings.update { it.copy(aiEnabled = true) }
        // A 2048-byte file in the app cache is attached as the recording of the voice record.
        val m4a = File(c.app.cacheDir, "memo.m4a").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val src = c.saveRecord.execute(
            SaveRequest(
                existing = null, title = "録音", body = "", tags = emptyList(), kind = RecordKind.VOICE,
                source = Sources.VOICE, category = Category.VOICE,
                newAttachments = listOf(NewAttachment(AttachmentSource.LocalFile(m4a), "memo.m4a", "audio/mp4")),
            ),
        )
        val preview = c.ai.buildPreview(src, AiOperation.TRANSCRIPTION, MaskOptions())
        // Audio asks for extra consent, and approval still goes through in this test.
        assertTrue(preview.needsExtraConsent)
        val (_, chooser) = c.ai.approveAndBuildIntent(preview)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("audio/mp4", send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The audio is served through the app's own FileProvider with read permission granted, and
        // the bytes read back through the URI match the file.
        assertEquals("${c.app.packageName}.fileprovider", uri.authority)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val bytes = c.app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertTrue(bytes.contentEquals(m4a.readBytes()))
        // The share folder under the cache is no longer empty after sharing.
        assertFalse(File(c.app.cacheDir, "share").listFiles().isNullOrEmpty())
    }
}
