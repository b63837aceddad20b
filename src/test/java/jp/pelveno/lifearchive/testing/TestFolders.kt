package jp.pelveno.lifearchive.testing

import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import jp.pelveno.lifearchive.AppContainer
import jp.pelveno.lifearchive.LifeArchiveApp
import jp.pelveno.lifearchive.ui.setup.SetupViewModel
import org.robolectric.Shadows.shadowOf
import stubs.documents.LocalDocumentsProvider
import java.nio.file.Files

/** Record folders served by the stand-in document provider, and the app's container as it started. */
object TestFolders {
    val app: LifeArchiveApp get() = ApplicationProvider.getApplicationContext()
    val container: AppContainer get() = app.container

    /**
     * A new empty folder and its tree URI, as the folder picker would hand it over. WorkManager keeps
     * its instance in static fields across Robolectric's per-test applications; dropping it here lets
     * this test's app (its Configuration.Provider) start a fresh one, so workers reach this container.
     */
    fun newTree(): Uri {
        listOf("sDelegatedInstance", "sDefaultInstance").forEach {
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        return LocalDocumentsProvider.register(Files.createTempDirectory("records").toFile())
    }

    /** The local directory behind the last tree from [newTree]. */
    val dir get() = LocalDocumentsProvider.root

    /**
     * Picks a new folder through setup (SetupViewModel.onPicked) and waits until it is set up and the
     * reindex that setup queues has run, so that it does not rebuild the index under the test.
     */
    fun pickFolder(): Uri {
        val tree = newTree()
        val vm = SetupViewModel(container)
        vm.onPicked(tree)
        waitUntil { vm.done || vm.error != null }
        check(vm.done) { vm.error.toString() }
        awaitReindex()
        return tree
    }

    /** Waits until the queued reindex ("reindex" unique work) has finished. */
    fun awaitReindex() = waitUntil {
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("reindex").get().let { w ->
            w.isNotEmpty() && w.all { it.state.isFinished }
        }
    }

    /** Runs the main looper until [cond] holds (background work runs on its own threads). */
    fun waitUntil(timeoutMs: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
