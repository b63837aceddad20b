package jp.pelveno.lifearchive.recording

import androidx.test.ext.junit.runners.AndroidJUnit4
import jp.pelveno.lifearchive.data.repository.RecordFilter
import jp.pelveno.lifearchive.domain.model.Category
import jp.pelveno.lifearchive.domain.model.RecordKind
import jp.pelveno.lifearchive.domain.model.Statuses
import jp.pelveno.lifearchive.testing.TestFolders
import jp.pelveno.lifearchive.testing.TestFolders.waitUntil
import jp.pelveno.lifearchive.ui.recorder.RecorderViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File

/**
 * The recorder as the screen starts it (RecordingService.start, RecorderState.requestStop)
 * and its pending recordings through RecorderViewModel. The test writes bytes where MediaRecorder
 * writes, standing in for the microphone.
 */
@RunWith(AndroidJUnit4::class)
class RecordingServiceTest {

    private val c get() = TestFolders.container

    /** Starts the service the way the screen does and writes [bytes] as the recorded audio. */
    private fun record(bytes: ByteArray): Pair<ServiceController<RecordingService>, File> {
        RecordingService.start(TestFolders.app)
        val started = shadowOf(TestFolders.app).nextStartedService
        assertEquals(RecordingService::class.java.name, started.component?.className)
        val controller = Robolectric.buildService(RecordingService::class.java, started).create().startCommand(0, 1)
        val state = RecorderState.state.value
        assertEquals(RecorderPhase.RECORDING, state.phase)
        val audio = File(c.drafts.pendingAudioDir, state.fileName!!)
        audio.writeBytes(bytes)
        return controller to audio
    }

    private fun waitIdle() = waitUntil { RecorderState.state.value.phase == RecorderPhase.IDLE }

    @Test
    fun recordStopSaveAndPendingRecordings() = runBlocking {
        val tree = TestFolders.pickFolder()

        // Start, stop from the screen: a private VOICE record with the audio attached, pending file gone.
        val voice = ByteArray(2048) { it.toByte() }
        val (first, audio) = record(voice)
        assertTrue(shadowOf(first.get()).lastForegroundNotification != null)
        RecorderState.requestStop()
        waitIdle()
        val savedId = RecorderState.state.value.savedRecordId!!
        assertFalse(RecorderState.state.value.messageIsError)
        assertFalse(audio.exists())
        assertTrue(c.drafts.listPendingAudio().isEmpty())
        assertTrue(shadowOf(first.get()).isStoppedBySelf)
        first.destroy()
        val saved = c.repository.load(savedId)!!
        assertEquals(RecordKind.VOICE, saved.kind)
        assertEquals(Category.VOICE, saved.category)
        assertEquals("audio/mp4", saved.attachments.single().mime)
        assertArrayEquals(voice, File(TestFolders.dir, saved.attachments.single().path).readBytes())
        RecorderState.consumeMessage()

        // The folder is gone while saving: the failure is reported and the recording stays pending.
        c.settings.update { it.copy(treeUri = null) }
        val (second, kept) = record(ByteArray(512) { 7 })
        RecorderState.requestStop()
        waitIdle()
        second.destroy()
        assertTrue(RecorderState.state.value.messageIsError)
        assertTrue(kept.isFile)
        RecorderState.consumeMessage()

        // Stopped from the notification's action while the folder is still gone: a second pending file.
        val (third, other) = record(ByteArray(256) { 3 })
        val stop = shadowOf(shadowOf(third.get()).lastForegroundNotification!!.actions.single().actionIntent).savedIntent
        third.withIntent(stop).startCommand(0, 2)
        waitIdle()
        third.destroy()
        assertTrue(other.isFile)
        RecorderState.consumeMessage()

        // From the screen's pending rows: retry saves the first, discard deletes the other.
        c.settings.update { it.copy(treeUri = tree.toString()) }
        val vm = RecorderViewModel(c)
        vm.refreshPending()
        waitUntil { vm.pending.value.size == 2 }
        vm.savePending(vm.pending.value.single { it.file == kept })
        waitUntil { vm.pending.value.size == 1 }
        assertEquals("録音を保存しました。", vm.message.value)
        assertFalse(kept.exists())
        vm.discardPending(vm.pending.value.single())
        waitUntil { vm.pending.value.isEmpty() }
        assertFalse(other.exists())
        val voices = c.repository.observeFiltered(RecordFilter(kind = RecordKind.VOICE)).first()
        assertEquals(2, voices.size)
        val recovered = c.repository.load(voices.single { it.id != savedId }.id)!!
        assertEquals(Statuses.RECOVERED, recovered.status)
        assertEquals(1, recovered.attachments.size)
    }
}
