package jp.pelveno.lifearchive.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** sync_logs テーブル。 */
@Entity(tableName = "sync_logs")
data class SyncLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val at: String,
    val event: String,
    val status: String,
    val message: String,
)
