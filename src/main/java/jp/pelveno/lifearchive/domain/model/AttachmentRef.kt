/*
 * Describes one attachment file of a record: path, type, hash and size.
 */
package jp.pelveno.lifearchive.domain.model

data class AttachmentRef(
    val path: String,
    val name: String,
    val mime: String,
    val sha256: String,
    val size: Long,
)
