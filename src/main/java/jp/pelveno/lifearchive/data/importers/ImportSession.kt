/*
 * Drives one import flow as an observable state: `begin` analyzes the input into candidates, the
 * setters and `toggle` edit that state, `run` imports with the chosen settings, and `reset` closes
 * the flow. Every step writes to the single `_state` flow, and long work runs in `job` on the
 * given scope. The order expected is begin, then edits, then run, then reset. Both entry points
 * differ only in how candidates are produced.
 */
package jp.pelveno.lifearchive.data.importers

import android.net.Uri
import java.util.concurrent.CancellationException
import jp.pelveno.lifearchive.data.local.AppDatabase
import jp.pelveno.lifearchive.data.storage.MarkdownStore
import jp.pelveno.lifearchive.domain.model.Privacy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * [FileImporter] の解析・取り込みを状態として公開するセッション。
 * 共有受信（[SharedPayload]）と Uri 列のどちらからも、同じ
 * 解析 → 個別ON/OFF → 共通設定 → 実行 → 結果 の流れを駆動する（差は解析の入口だけ）。
 */
class ImportSession(
    private val importer: FileImporter,
    private val db: AppDatabase,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(ImportUiState())
    val state: StateFlow<ImportUiState> = _state.asStateFlow()
    /**
     * Holds the latest coroutine launched by begin or run; begin and reset cancel it before
     * starting over.
     */
    private var job: Job? = null

    /** 共有受信（SharedPayload）から取り込みを開始する。 */
    fun beginShare(payload: SharedPayload) = begin { importer.analyzePayload(payload) }

    /** Uri 列から取り込みを開始する。 */
    fun beginUris(uris: List<Uri>) = begin { importer.analyzeUris(uris) }

    private fun begin(analyze: suspend () -> List<Candidate>) {
        // Staged copies must be deleted before the state is replaced below, because their paths
        // live only in the current candidate list.
        discardStaged()
        job?.cancel()
        // Replaces the whole state, so earlier settings, reports and errors are dropped.
        _state.value = ImportUiState(active = true, analyzing = true)
        job = scope.launch {
            try {
                val cands = analyze()
                // 設定ON時の既定の紐づけ先＝いま保留中の AI 整理ジョブがあれば事前選択。
                val waiting = db.auxDao().latestWaitingAiJob()
                // For example, one candidate of 600 MiB exceeds BIG_ZIP (500 MiB), so keeping the
                // original defaults to off.
                _state.update {
                    it.copy(
                        analyzing = false,
                        candidates = cands,
                        // 既定: BIG_ZIP を超える候補がなければ原本を残す。
                        keepZipOriginal = !cands.any { c -> c.size > BIG_ZIP },
                        waitingAiJob = waiting,
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled analysis ends silently instead of being shown as an
                // error.
                throw e
            } catch (e: Exception) {
                _state.update {
                    it.copy(analyzing = false, errorMessage = e.message ?: "読み込みに失敗しました")
                }
            }
        }
    }

    /**
     * Only importable candidates flip; an unknown id leaves the list unchanged.
     */
    fun toggle(id: String) = _state.update { s ->
        s.copy(
            candidates = s.candidates.map { c ->
                if (c.id == id && c.importable) c.copy(selected = !c.selected) else c
            },
        )
    }

    fun setPrivacy(p: Privacy) = _state.update { it.copy(privacy = p) }
    fun setTags(t: String) = _state.update { it.copy(tags = t) }
    fun setKeepZip(v: Boolean) = _state.update { it.copy(keepZipOriginal = v) }
    fun setLinkToAiJob(v: Boolean) = _state.update { it.copy(linkToAiJob = v) }

    fun run() {
        // The snapshot is taken before marking running, so the import uses the settings as they
        // were at this call.
        val s = _state.value
        // Ignored while a run or an analysis is in progress.
        if (s.running || s.analyzing) return
        _state.update {
            it.copy(running = true, statusMessage = "準備中…", errorMessage = null)
        }
        job = scope.launch {
            try {
                val opts = ImportOptions(
                    privacy = s.privacy,
                    tags = MarkdownStore.parseTagInput(s.tags),
                    keepZipOriginal = s.keepZipOriginal,
                    // リンクOFF時はジョブに紐づけない。
                    linkAiJobId = if (s.linkToAiJob) s.waitingAiJob?.id else null,
                )
                // Each progress message from the importer replaces statusMessage.
                val report = importer.runSelected(s.candidates, opts = opts, onProgress = { msg ->
                    _state.update { it.copy(statusMessage = msg) }
                })
                // Clearing candidates means a later reset or begin deletes no staged files for
                // this run.
                _state.update { it.copy(running = false, report = report, candidates = emptyList()) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update {
                    it.copy(running = false, errorMessage = e.message ?: "取り込みに失敗しました")
                }
            }
        }
    }

    fun reset() {
        // An active run is never cancelled from here.
        if (_state.value.running) return // 処理中は閉じない
        job?.cancel()
        discardStaged()
        _state.value = ImportUiState()
    }

    /** 現在の候補の staged コピーを破棄する。 */
    private fun discardStaged() {
        _state.value.candidates.forEach { c ->
            c.stagedPath?.let { java.io.File(it).delete() }
        }
    }

    private companion object {
        /** この容量を超える候補があれば、原本を残す設定を既定OFFにする。 */
        const val BIG_ZIP = 500L * 1024 * 1024
    }
}
