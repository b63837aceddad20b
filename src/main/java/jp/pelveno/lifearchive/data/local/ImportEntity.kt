package jp.pelveno.lifearchive.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 取り込み済み印（冪等キー）。
 * sourceId UNIQUE により同じ取り込みが二重反映されない。
 */
@Entity(tableName = "imports")
data class ImportEntity(
    @PrimaryKey
    @ColumnInfo(name = "source_id")
    val sourceId: String,
    @ColumnInfo(name = "source_type")
    val sourceType: String,
    @ColumnInfo(name = "content_hash")
    val contentHash: String,
    @ColumnInfo(name = "imported_at")
    val importedAt: String,
    val status: String,
    val error: String?
)
