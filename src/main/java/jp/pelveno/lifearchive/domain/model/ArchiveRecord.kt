/*
 * Holds one archived record with its metadata, attachments and vault location; category and
 * isExternal are worked out from relPath and status on every read rather than stored.
 */
package jp.pelveno.lifearchive.domain.model

data class ArchiveRecord(
    val id: String,
    val title: String,
    val body: String,
    val createdAt: String,
    val updatedAt: String,
    val kind: RecordKind,
    val source: String,
    val sourceRef: String?,
    val sourceRecordId: String?,
    val tags: List<String>,
    val privacy: Privacy,
    val status: String,
    val attachments: List<AttachmentRef>,
    val contentSha256: String,
    val extraFrontMatter: List<String> = emptyList(),
    /** Vault ルートからの相対パス(先頭セグメントがカテゴリのフォルダ)。 */
    val relPath: String = "",
    val mdUri: String = "",
    val externallyModified: Boolean = false,
) {
    /**
     * With the default empty relPath, the first segment is "", which matches no folder, so
     * category is null.
     */
    val category: Category? get() = Category.fromRelPath(relPath)

    val isExternal: Boolean get() = status == Statuses.EXTERNAL
}
