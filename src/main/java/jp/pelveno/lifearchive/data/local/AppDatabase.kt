/*
 * Room database over four entity tables at schema version 2 with schema export; Room generates the
 * DAO accessor implementations.
 */
package jp.pelveno.lifearchive.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * 生活ログ記録テーブルを扱う ローカル DB。
 */
@Database(
    entities = [RecordEntity::class, ReminderEntity::class, AiJobEntity::class, NudgeStateEntity::class],
    version = 2,
    exportSchema = true,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun recordDao(): RecordDao
    abstract fun auxDao(): AuxDao
}
