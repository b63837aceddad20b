/*
 * Turns a save plan into a JSON string and rebuilds it, so the plan can be kept as text and
 * restored later. toJson joins each directory list with '/' and writes absent ids and URIs as JSON
 * null. fromJson reads the same keys back, so a key renamed on one side must be renamed on the
 * other. A missing required key or a wrong type makes the org.json getters throw JSONException.
 */
package jp.pelveno.lifearchive.domain.usecase

import jp.pelveno.lifearchive.domain.model.AttachmentRef
import org.json.JSONArray
import org.json.JSONObject

/**
 * 保存1件ぶんの確定計画。
 *
 *  - recordId：保存先レコードの id
 *  - markdown：書き出す .md の内容
 *  - [existingMdUri]：編集時のみ既存.mdのURI。新規はnull。
 *  - attachments：予定済みの添付（staged のパスと書き出し先）
 *  - [replacesId]：外部レコードの編集時のみ、除去する元の索引行の id。
 *
 * フィールド名は [toJson]/[fromJson] の鍵と対応する（後で変えるなら両方一緒に）。
 */
internal data class SavePlan(
    val recordId: String,
    val mdDirParts: List<String>,
    val mdFileName: String,
    val existingMdUri: String?,
    val markdown: String,
    val attachments: List<PlannedAttachment>,
    val replacesId: String? = null,
) {
    fun toJson(): String {
        val atts = JSONArray()
        // Each attachment becomes one flat object, with its AttachmentRef fields stored beside the
        // staging and target fields rather than nested.
        attachments.forEach { a ->
            atts.put(
                JSONObject()
                    .put("staged", a.stagedPath)
                    .put("dir", a.dirParts.joinToString("/"))
                    .put("file", a.fileName)
                    .put("path", a.ref.path)
                    .put("display", a.ref.name)
                    .put("mime", a.ref.mime)
                    .put("sha256", a.ref.sha256)
                    .put("size", a.ref.size),
            )
        }
        // For example, mdDirParts ["notes","a"] is stored as "notes/a", and an empty list is
        // stored as "".
        return JSONObject()
            .put("record_id", recordId)
            .put("md_dir", mdDirParts.joinToString("/"))
            .put("md_name", mdFileName)
            .put("existing_md_uri", existingMdUri ?: JSONObject.NULL)
            .put("markdown", markdown)
            .put("attachments", atts)
            .put("replaces_id", replacesId ?: JSONObject.NULL)
            .toString()
    }

    companion object {
        /** [toJson] の出力から計画を復元する。 */
        fun fromJson(json: String): SavePlan {
            val o = JSONObject(json)
            val arr = o.getJSONArray("attachments")
            // The array is read by index, so the attachments keep their saved order.
            val atts = (0 until arr.length()).map { i ->
                val e = arr.getJSONObject(i)
                PlannedAttachment(
                    stagedPath = e.getString("staged"),
                    dirParts = e.getString("dir").split('/').filter { it.isNotEmpty() },
                    fileName = e.getString("file"),
                    ref = AttachmentRef(
                        path = e.getString("path"),
                        name = e.getString("display"),
                        mime = e.getString("mime"),
                        sha256 = e.getString("sha256"),
                        size = e.getLong("size"),
                    ),
                )
            }
            // isNull is true for a stored JSON null and for an absent key, so either one gives
            // null for existingMdUri and replacesId.
            return SavePlan(
                recordId = o.getString("record_id"),
                mdDirParts = o.getString("md_dir").split('/').filter { it.isNotEmpty() },
                mdFileName = o.getString("md_name"),
                existingMdUri = if (o.isNull("existing_md_uri")) null else o.getString("existing_md_uri"),
                markdown = o.getString("markdown"),
                attachments = atts,
                replacesId = if (o.isNull("replaces_id")) null else o.getString("replaces_id"),
            )
        }
    }
}
