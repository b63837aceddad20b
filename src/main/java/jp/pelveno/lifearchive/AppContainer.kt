/*
 * Builds every shared dependency once: storage helpers, the Room index database, logging and
 * indexing, then the save use case, repository, AI service, importer and backup. Storage status
 * lives in a state flow that starts UNKNOWN and is changed only by refreshStorageStatus. onStartup
 * must run once after construction. Its background job refreshes that status first, and recovery
 * and reindexing depend on the result.
 */
package jp.pelveno.lifearchive

import android.app.Application
import android.net.Uri
import androidx.room.Room
import jp.pelveno.lifearchive.data.ai.AiService
import jp.pelveno.lifearchive.data.backup.BackupManager
import jp.pelveno.lifearchive.data.importers.FileImporter
import jp.pelveno.lifearchive.data.importers.ImportSession
import jp.pelveno.lifearchive.data.local.AppDatabase
import jp.pelveno.lifearchive.data.repository.RecordIndexer
import jp.pelveno.lifearchive.data.repository.RecordRepository
import jp.pelveno.lifearchive.data.repository.SyncLogger
import jp.pelveno.lifearchive.data.storage.DraftStore
import jp.pelveno.lifearchive.data.storage.LocalSettings
import jp.pelveno.lifearchive.data.storage.SafDocumentStore
import jp.pelveno.lifearchive.domain.usecase.SaveRecordUseCase
import jp.pelveno.lifearchive.workers.ReindexWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 手動DI。アプリ全体で共有する依存オブジェクトを保持する。 */
class AppContainer(val app: Application) {

    /**
     * SupervisorJob keeps one failed job launched in this scope from cancelling the scope's other
     * jobs.
     */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // ── ストレージ層 ──
    val settings = LocalSettings(app)
    val saf = SafDocumentStore(app)
    val drafts = DraftStore(app)

    // ── 派生インデックス ──
    val db: AppDatabase = Room.databaseBuilder(app, AppDatabase::class.java, "lifearchive-index.db")
        .fallbackToDestructiveMigration()
        .build()

    // ── ドメイン ──
    val logger = SyncLogger(db)
    val indexer = RecordIndexer(db)
    /**
     * Properties initialise from top to bottom, so each constructor argument must be declared
     * above the object that uses it.
     */
    val saveRecord = SaveRecordUseCase(app, settings, saf, drafts, indexer, logger)
    val repository = RecordRepository(settings, saf, db, indexer, logger)
    val ai = AiService(app, settings, db, saf, saveRecord, repository, logger)
    val importer = FileImporter(app, drafts, db, saveRecord, ai, logger)
    val importSession = ImportSession(importer, db, appScope)
    val backup = BackupManager(app, settings, saf, logger)

    private val _storage = MutableStateFlow(StorageStatus.UNKNOWN)
    val storageStatus = _storage.asStateFlow()

    suspend fun refreshStorageStatus() {
        val uriStr = settings.current.treeUri
        val st = withContext(Dispatchers.IO) {
            if (uriStr == null) StorageStatus.NOT_CONFIGURED
            else if (saf.hasAccess(Uri.parse(uriStr))) StorageStatus.OK else StorageStatus.LOST
        }
        // Logs only when the status changes into LOST, so repeated refreshes while access stays
        // lost add just one entry.
        if (st == StorageStatus.LOST && _storage.value != StorageStatus.LOST) {
            logger.log("permission", "error", "記録フォルダの権限を確認できません（再選択が必要）")
        }
        _storage.value = st
    }

    /** 起動時に呼ぶ。 */
    fun onStartup() {
        appScope.launch(Dispatchers.IO) {
            importer.cleanupCache()
            refreshStorageStatus()
            // The status starts UNKNOWN, so the refresh above must finish first. Recovery and the
            // empty-index reindex run only when the folder is reachable.
            if (_storage.value == StorageStatus.OK) {
                saveRecord.recoverPending()          // 未完了の保存を復旧
                // インデックスが空なら再スキャン
                if (db.recordDao().count() == 0) ReindexWorker.enqueue(app, false)
            }
        }
    }
}
