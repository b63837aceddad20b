/*
 * Backs a settings screen by exposing app-wide settings, storage status, reindex status and recent
 * sync logs as flows, alongside Compose state for folder name, storage usage and backup progress.
 * Setting changes go straight to the settings store, while reindexing is handed to a background
 * worker. Export and restore run in viewModelScope, share the one backupBusy flag and report their
 * outcome through backupReport and backupFailed. The caller's passphrase array is zeroed once each
 * backup job ends.
 */
package jp.pelveno.lifearchive.ui.settings

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import jp.pelveno.lifearchive.AppContainer
import jp.pelveno.lifearchive.StorageStatus
import jp.pelveno.lifearchive.data.ai.AiService
import jp.pelveno.lifearchive.data.local.SyncLogEntity
import jp.pelveno.lifearchive.data.repository.ReindexStatus
import jp.pelveno.lifearchive.data.repository.StorageUsage
import jp.pelveno.lifearchive.data.storage.AppSettings
import jp.pelveno.lifearchive.workers.ReindexWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class SettingsViewModel(private val c: AppContainer) : ViewModel() {
    val settings: StateFlow<AppSettings> = c.settings.state
    val storage: StateFlow<StorageStatus> = c.storageStatus
    val reindex: StateFlow<ReindexStatus> = c.repository.reindexStatus

    /**
     * Keeps the upstream query alive for 5 seconds after the last collector leaves, so a brief
     * interruption does not restart it; the empty list is only the value shown until the first
     * emission.
     */
    val logs: StateFlow<List<SyncLogEntity>> = c.db.auxDao().observeLogs(40)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * The UI reads these Compose state properties, but only this class writes them, through the
     * private setters.
     */
    var folderName by mutableStateOf<String?>(null); private set
    var usage by mutableStateOf<StorageUsage?>(null); private set
    var usageBusy by mutableStateOf(false); private set
    var indexed by mutableStateOf(0); private set

    var backupBusy by mutableStateOf(false); private set
    var backupProgress by mutableStateOf(""); private set
    var backupReport by mutableStateOf<String?>(null); private set
    var backupFailed by mutableStateOf(false); private set

    /**
     * Runs the indexed count on the scope's own dispatcher and only the folder lookup on IO. A
     * missing tree URI or any exception during the lookup leaves folderName null.
     */
    fun refresh() {
        viewModelScope.launch {
            indexed = c.repository.indexedCount()
            folderName = withContext(Dispatchers.IO) {
                try {
                    c.settings.current.treeUri?.let { c.saf.displayName(Uri.parse(it)) }
                } catch (_: Exception) { null }
            }
        }
    }

    fun loadUsage() {
        // The busy flag is set before launching, so a second call made while the first is still
        // running returns at once.
        if (usageBusy) return
        usageBusy = true
        viewModelScope.launch {
            // A failure here reuses the backup report fields, so it shows up in the same place as
            // backup errors; CancellationException is rethrown so that a cancelled scope is not
            // reported as a failure.
            try { usage = c.repository.storageUsage() }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { backupReport = e.message ?: "容量を調べられませんでした。"; backupFailed = true }
            finally { usageBusy = false }
        }
    }

    fun startReindex() = ReindexWorker.enqueue(c.app, true)

    fun setAiEnabled(v: Boolean) = c.settings.update { it.copy(aiEnabled = v) }
    fun setMaskEmail(v: Boolean) = c.settings.update { it.copy(maskEmail = v) }
    fun setMaskPhone(v: Boolean) = c.settings.update { it.copy(maskPhone = v) }
    fun setMaskNumbers(v: Boolean) = c.settings.update { it.copy(maskLongNumbers = v) }
    fun setMaskTerms(text: String) {
        // Keeps one term per non-blank line with whitespace trimmed; for example "a\n  b \n\n"
        // becomes ["a", "b"].
        val terms = text.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
        c.settings.update { it.copy(maskTerms = terms) }
    }

    fun export(dest: Uri, pass: CharArray) {
        // Export and restore share this guard, so only one backup job can run at a time.
        if (backupBusy) return
        beginBackup("バックアップを作成しています…")
        viewModelScope.launch {
            try {
                // Each progress message from the backup replaces backupProgress, which beginBackup
                // seeded.
                val r = c.backup.export(dest, pass) { backupProgress = it }
                backupReport = "バックアップを作成しました。\n" +
                    "ファイル ${r.fileCount} 件 / 元サイズ ${AiService.formatBytes(r.totalBytes)} / " +
                    "バックアップ ${AiService.formatBytes(r.backupBytes)}\n" +
                    "目録の SHA-256: ${r.manifestSha256.take(16)}…\n" +
                    "※ 別の場所（PC・クラウド等）にもコピーし、「検証」で復号できることを確認してください。"
                backupFailed = false
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { backupReport = e.message ?: "バックアップに失敗しました。"; backupFailed = true }
            finally { pass.fill('\u0000'); backupBusy = false }
        }
    }

    fun restore(source: Uri, pass: CharArray, verifyOnly: Boolean) {
        if (backupBusy) return
        beginBackup(if (verifyOnly) "検証しています…" else "復元しています…")
        viewModelScope.launch {
            try {
                val r = c.backup.restore(source, pass, verifyOnly) { backupProgress = it }
                val sb = StringBuilder()
                if (verifyOnly) {
                    sb.append(if (r.success) "検証に成功しました。" else "検証で問題が見つかりました。")
                    sb.append("\nバックアップ内 ${r.filesInBackup} 件中、${r.verifiedOk} 件のハッシュが一致しました。")
                } else {
                    sb.append(if (r.success) "復元が完了しました。" else "復元は完了しましたが、問題があります。")
                    sb.append("\n書き込み ${r.written} 件 / 同一のため省略 ${r.skippedIdentical} 件 / 競合 ${r.conflicts} 件")
                    if (r.conflicts > 0) sb.append("\n内容が異なる既存ファイルは上書きせず、_meta/restore_conflicts に置きました。")
                }
                // Lists at most ten problems; with 13 problems, ten are listed followed by a line
                // counting the remaining 3.
                if (r.problems.isNotEmpty()) {
                    sb.append("\n\n問題:")
                    for (p in r.problems.take(10)) sb.append("\n・").append(p)
                    if (r.problems.size > 10) sb.append("\n…ほか ${r.problems.size - 10} 件")
                }
                backupReport = sb.toString()
                // A restore that returns without throwing can still mark the report as failed when
                // r.success is false.
                backupFailed = !r.success
                // Only a real restore that wrote at least one file triggers reindexing;
                // verification never does.
                if (!verifyOnly && r.written > 0) ReindexWorker.enqueue(c.app, true)
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                backupReport = e.message
                    ?: "処理に失敗しました。パスフレーズが違う、またはファイルが壊れている可能性があります。"
                backupFailed = true
            } finally { pass.fill('\u0000'); backupBusy = false }
        }
    }

    /**
     * Must run before the launch, so the busy flag is set and the previous report is cleared by
     * the time the coroutine starts.
     */
    private fun beginBackup(msg: String) {
        backupBusy = true; backupProgress = msg; backupReport = null; backupFailed = false
    }
    /**
     * Clears only the text and leaves backupFailed unchanged until the next job resets it.
     */
    fun dismissReport() { backupReport = null }
}
