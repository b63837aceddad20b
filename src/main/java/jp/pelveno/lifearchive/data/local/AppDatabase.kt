/*
 * Room database over six entity tables at schema version 1 with schema export; the hand-written
 * AppDatabase_Impl in this package is what Room instantiates and supplies the DAO accessors.
 */
package jp.pelveno.lifearchive.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * 生活ログ記録テーブルを扱う ローカル DB。
 */
@Database(
    entities = [
        RecordEntity::class, RecordFts::class, AttachmentEntity::class,
        ImportEntity::class, AiJobEntity::class, SyncLogEntity::class,
    ],
    version = 1,
    exportSchema = true,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun recordDao(): RecordDao
    abstract fun auxDao(): AuxDao
}
