/*
 * Switches the app's record folder to one the user picked, and exposes busy, error and done as
 * Compose state for the screen. onPicked first takes access to the new folder, initializes it,
 * saves it in settings and releases only the old folder's access, all on the IO dispatcher. It
 * then refreshes storage status, logs the change and queues a reindex that replaces any pending
 * one, since that one would index the old folder. Any failure
 * releases the newly taken access and shows a message.
 */
package jp.pelveno.lifearchive.ui.setup

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import jp.pelveno.lifearchive.AppContainer
import jp.pelveno.lifearchive.workers.ReindexWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SetupViewModel(private val c: AppContainer) : ViewModel() {
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var done by mutableStateOf(false)
        private set

    fun onPicked(uri: Uri) {
        // Ignores picks while a change is running, so two changes cannot overlap.
        if (busy) return
        busy = true
        error = null
        viewModelScope.launch {
            try {
                val old = c.settings.current.treeUri?.let { Uri.parse(it) }
                // Records whether the new grant was taken, so the failure path releases only
                // access that this call obtained.
                var tookPermission = false
                try {
                    withContext(Dispatchers.IO) {
                        // 権限が得られなければ例外で止まり、フォルダ初期化や設定保存へ進まない。
                        c.saf.takePermission(uri)
                        tookPermission = true
                        // フォルダを初期化。失敗時は未設定のまま再挑戦できる。
                        c.repository.initializeRoot(uri)
                        // 設定の保存をもって新フォルダ確定。
                        c.settings.update { it.copy(treeUri = uri.toString()) }
                        // 旧フォルダの権限のみ解放する（フォルダ自体は消さない）。
                        if (old != null && old != uri) {
                            c.saf.releasePermission(old)
                        }
                    }
                    c.refreshStorageStatus()
                    c.logger.log(
                        "permission",
                        "ok",
                        "記録フォルダを設定しました",
                    )
                    ReindexWorker.enqueue(c.app, replace = true)
                    done = true
                } catch (ce: CancellationException) {
                    // Cancellation is rethrown so the coroutine stops instead of being reported as
                    // a folder error.
                    throw ce
                } catch (e: Exception) {
                    // 失敗時は新しく取得したフォルダの権限だけを解放する。
                    if (tookPermission && uri != old) {
                        // Skipped when the picked folder equals the old one, because that access
                        // still belongs to the saved folder.
                        c.saf.releasePermission(uri)
                    }
                    // Falls back to a fixed message when the exception carries none.
                    error = e.message ?: "フォルダを設定できませんでした"
                }
            } finally {
                // Runs on success, failure and cancellation alike, so the screen never stays stuck
                // in the busy state.
                busy = false
            }
        }
    }
}
