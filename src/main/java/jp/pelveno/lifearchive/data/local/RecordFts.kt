package jp.pelveno.lifearchive.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Fts4
import androidx.room.PrimaryKey

/**
 * FTS（title + body を索引）。
 */
@Fts4
@Entity(tableName = "records_fts")
data class RecordFts(
    @PrimaryKey @ColumnInfo(name = "rowid") val rowId: Int,
    val title: String,
    val body: String,
)
