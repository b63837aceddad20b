package jp.pelveno.lifearchive.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 取り込み済み印（冪等キー）。
 * sourceId UNIQUE により同じ取り込みが二重反映されない。
 */
@Entity(tableName = "imports")
data class ImportEntity(
    @PrimaryKey
    val sourceId: String,
    val sourceType: String,
    val contentHash: String,
    val importedAt: String,
    val status: String,
    val error: String?
)
