package jp.pelveno.lifearchive.domain.usecase

import jp.pelveno.lifearchive.domain.model.ArchiveRecord
import jp.pelveno.lifearchive.domain.model.Category
import jp.pelveno.lifearchive.domain.model.Privacy
import jp.pelveno.lifearchive.domain.model.RecordKind
import jp.pelveno.lifearchive.domain.model.Statuses

/**
 * 保存操作の入力。
 */
data class SaveRequest(
    /** null＝新規作成。非null＝既存レコードの編集。 */
    val existing: ArchiveRecord?,
    val title: String,
    val body: String,
    val tags: List<String>,
    val kind: RecordKind,
    val source: String,
    val sourceRef: String? = null,
    val privacy: Privacy = Privacy.PRIVATE,
    val category: Category = Category.DAILY,
    val status: String = Statuses.ORIGINAL,
    val sourceRecordId: String? = null,
    val newAttachments: List<NewAttachment> = emptyList(),
    /** 作成時刻。null＝指定なし。 */
    val createdAt: String? = null,
    /** プリセットの id。 */
    val presetId: String? = null,
    /** 下書きslotの区別キー。 */
    val draftKey: String? = null,
)
