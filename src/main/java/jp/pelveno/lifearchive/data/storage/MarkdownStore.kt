/*
 * Writes a record as one Markdown file and reads it back. The file opens with a YAML front matter
 * block holding the record's metadata, followed by one blank line and the body exactly as typed.
 * Strings are written double-quoted with backslash escapes, so any title or tag survives. Keys the
 * app does not know are kept line for line in extraFrontMatter and written back after the known
 * keys. A file whose front matter lacks id or content_sha256 did not come from this app and is
 * read as an external record. content_sha256 is the SHA-256 of the body at save time, so a body
 * edited outside the app no longer matches and the record is marked externallyModified.
 */
package jp.pelveno.lifearchive.data.storage

import java.time.OffsetDateTime
import jp.pelveno.lifearchive.domain.model.ArchiveRecord
import jp.pelveno.lifearchive.domain.model.AttachmentRef
import jp.pelveno.lifearchive.domain.model.Privacy
import jp.pelveno.lifearchive.domain.model.RecordKind
import jp.pelveno.lifearchive.domain.model.Sources
import jp.pelveno.lifearchive.domain.model.Statuses
import jp.pelveno.lifearchive.util.Hashing
import jp.pelveno.lifearchive.util.Timestamps

/**
 * 記録 Markdown（フロントマター＋本文）の書き出しと読み込み。
 * [render] の出力を [parse] すると同じ記録に戻る。
 */
object MarkdownStore {

    private const val FENCE = "---"
    private val KEY_LINE = Regex("^([A-Za-z0-9_-]+):(.*)$")

    /** 記録を Markdown 全文にする。 */
    fun render(r: ArchiveRecord): String {
        val sb = StringBuilder()
        sb.append(FENCE).append('\n')
        sb.append("id: ").append(r.id).append('\n')
        sb.append("title: ").append(quote(r.title)).append('\n')
        sb.append("created_at: ").append(r.createdAt).append('\n')
        sb.append("updated_at: ").append(r.updatedAt).append('\n')
        sb.append("kind: ").append(r.kind.key).append('\n')
        sb.append("source: ").append(r.source).append('\n')
        r.sourceRef?.let { sb.append("source_ref: ").append(quote(it)).append('\n') }
        r.sourceRecordId?.let { sb.append("source_record_id: ").append(quote(it)).append('\n') }
        sb.append("tags: [").append(r.tags.joinToString(", ") { quote(it) }).append("]\n")
        sb.append("privacy: ").append(r.privacy.key).append('\n')
        sb.append("status: ").append(r.status).append('\n')
        sb.append("content_sha256: ").append(r.contentSha256).append('\n')
        if (r.attachments.isEmpty()) {
            sb.append("attachments: []\n")
        } else {
            sb.append("attachments:\n")
            for (a in r.attachments) {
                sb.append("  - path: ").append(quote(a.path)).append('\n')
                sb.append("    name: ").append(quote(a.name)).append('\n')
                sb.append("    mime: ").append(quote(a.mime)).append('\n')
                sb.append("    sha256: ").append(a.sha256).append('\n')
                sb.append("    size: ").append(a.size).append('\n')
            }
        }
        r.extraFrontMatter.forEach { sb.append(it).append('\n') }
        sb.append(FENCE).append("\n\n")
        sb.append(r.body)
        return sb.toString()
    }

    /**
     * Markdown 全文を記録に戻す。[relPath] はフォルダからの相対パス、[lastModified] は
     * 外部ファイルの日時に使う（エポックミリ秒）。
     */
    fun parse(md: String, relPath: String, mdUri: String, lastModified: Long): ArchiveRecord {
        val text = md.removePrefix("\uFEFF")
        val split = splitFrontMatter(text)
        val fields = HashMap<String, String>()
        val extra = ArrayList<String>()
        val attachments = ArrayList<AttachmentRef>()
        if (split != null) {
            var current: MutableMap<String, String>? = null
            var key: String? = null
            val pending = ArrayList<Map<String, String>>()
            for (line in split.first) {
                val indented = line.startsWith(" ") || line.startsWith("\t")
                if (key == "attachments" && indented) {
                    val t = line.trim()
                    if (t.startsWith("- ") || t == "-") {
                        current = HashMap<String, String>().also { pending += it }
                    }
                    val kv = KEY_LINE.find(t.removePrefix("-").trim())
                    if (kv != null && current != null) current[kv.groupValues[1]] = kv.groupValues[2].trim()
                    continue
                }
                val kv = if (indented) null else KEY_LINE.find(line)
                val k = kv?.groupValues?.get(1)
                if (kv != null && k in KNOWN_KEYS) {
                    key = k
                    fields[kv.groupValues[1]] = kv.groupValues[2].trim()
                } else {
                    // 未知のキーとその続きの行は、そのまま残す。
                    key = k ?: key?.takeIf { it !in KNOWN_KEYS }
                    extra += line
                }
            }
            pending.forEach { m ->
                attachments += AttachmentRef(
                    path = unquote(m["path"].orEmpty()),
                    name = unquote(m["name"].orEmpty()),
                    mime = unquote(m["mime"].orEmpty()),
                    sha256 = unquote(m["sha256"].orEmpty()),
                    size = unquote(m["size"].orEmpty()).toLongOrNull() ?: 0L,
                )
            }
        }
        val fileTime = Timestamps.format(Timestamps.fromEpochMillis(lastModified))
        val id = fields["id"]?.let { unquote(it) }?.takeIf { it.isNotEmpty() }
        val storedHash = fields["content_sha256"]?.let { unquote(it) }?.takeIf { it.isNotEmpty() }
        if (split == null || id == null || storedHash == null) {
            // アプリのフロントマターが無いファイルは外部記録として読む（本文は全文）。
            return ArchiveRecord(
                id = "ext-" + Hashing.sha256Hex(relPath).take(32),
                title = externalTitle(text, relPath),
                body = text,
                createdAt = fileTime,
                updatedAt = fileTime,
                kind = RecordKind.NOTE,
                source = Sources.IMPORT,
                sourceRef = null,
                sourceRecordId = null,
                tags = emptyList(),
                privacy = Privacy.PRIVATE,
                status = Statuses.EXTERNAL,
                attachments = emptyList(),
                contentSha256 = Hashing.sha256Hex(text),
                relPath = relPath,
                mdUri = mdUri,
            )
        }
        val body = split.second
        fun str(k: String): String? = fields[k]?.let { unquote(it) }
        return ArchiveRecord(
            id = id,
            title = str("title").orEmpty(),
            body = body,
            createdAt = str("created_at")?.takeIf { it.isNotEmpty() } ?: fileTime,
            updatedAt = str("updated_at")?.takeIf { it.isNotEmpty() } ?: fileTime,
            kind = RecordKind.fromKey(str("kind")),
            source = str("source").orEmpty(),
            sourceRef = str("source_ref"),
            sourceRecordId = str("source_record_id"),
            tags = parseList(fields["tags"].orEmpty()),
            privacy = Privacy.fromKey(str("privacy")),
            status = str("status")?.takeIf { it.isNotEmpty() } ?: Statuses.ORIGINAL,
            attachments = attachments,
            contentSha256 = storedHash,
            extraFrontMatter = extra,
            relPath = relPath,
            mdUri = mdUri,
            externallyModified = Hashing.sha256Hex(body) != storedHash,
        )
    }

    /** 記録 .md のファイル名（作成日時＋ID 先頭8文字）。 */
    fun fileName(createdTime: OffsetDateTime, id: String): String =
        "${Timestamps.compactStamp(createdTime)}_${id.replace("-", "").take(8)}.md"

    /** 改行や連続する空白を1つの空白にまとめて1行にする。 */
    fun singleLine(text: String): String = text.replace(Regex("\\s+"), " ").trim()

    /** "a, b" 形式のタグ入力を分割する（空は除き、重複は先勝ち）。 */
    fun parseTagInput(input: String): List<String> =
        input.split(',', '、', '，').map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    private val KNOWN_KEYS = setOf(
        "id", "title", "created_at", "updated_at", "kind", "source", "source_ref",
        "source_record_id", "tags", "privacy", "status", "content_sha256", "attachments",
    )

    /**
     * 先頭の "---" 行から次の "---" 行までをフロントマターの行、その後ろ（空行1つを除く）を
     * 本文として返す。フロントマターで始まらなければ null。
     */
    private fun splitFrontMatter(text: String): Pair<List<String>, String>? {
        if (!text.startsWith("$FENCE\n") && !text.startsWith("$FENCE\r\n")) return null
        val lines = ArrayList<String>()
        var pos = text.indexOf('\n') + 1
        while (pos < text.length) {
            val nl = text.indexOf('\n', pos)
            val end = if (nl < 0) text.length else nl
            val line = text.substring(pos, end).removeSuffix("\r")
            if (line == FENCE) {
                var bodyStart = if (nl < 0) text.length else nl + 1
                if (text.startsWith("\r\n", bodyStart)) bodyStart += 2
                else if (text.startsWith("\n", bodyStart)) bodyStart += 1
                return lines to text.substring(bodyStart)
            }
            lines += line
            if (nl < 0) break
            pos = nl + 1
        }
        return null
    }

    /** 外部ファイルの題名：最初の "# " 見出し、無ければファイル名。 */
    private fun externalTitle(text: String, relPath: String): String {
        val heading = text.lineSequence().map { it.trim() }.firstOrNull { it.startsWith("# ") }
        if (heading != null) return singleLine(heading.removePrefix("# "))
        return relPath.substringAfterLast('/').removeSuffix(".md").ifEmpty { "無題" }
    }

    private fun quote(s: String): String {
        val sb = StringBuilder(s.length + 2).append('"')
        for (c in s) {
            when {
                c == '"' -> sb.append("\\\"")
                c == '\\' -> sb.append("\\\\")
                c == '\n' -> sb.append("\\n")
                c == '\r' -> sb.append("\\r")
                c == '\t' -> sb.append("\\t")
                c < ' ' -> sb.append(String.format("\\u%04x", c.code))
                else -> sb.append(c)
            }
        }
        return sb.append('"').toString()
    }

    /** 二重引用符の値はエスケープを戻し、引用符の無い値はそのまま返す。 */
    private fun unquote(v: String): String {
        val t = v.trim()
        if (t.length < 2 || !t.startsWith('"')) return t
        return readQuoted(t, 0)?.first ?: t
    }

    /** [start] の '"' から閉じ '"' までを読み、値と閉じ引用符の次の位置を返す。 */
    private fun readQuoted(s: String, start: Int): Pair<String, Int>? {
        val sb = StringBuilder()
        var i = start + 1
        while (i < s.length) {
            val c = s[i]
            if (c == '"') return sb.toString() to i + 1
            if (c == '\\' && i + 1 < s.length) {
                val e = s[i + 1]
                when (e) {
                    'n' -> sb.append('\n')
                    'r' -> sb.append('\r')
                    't' -> sb.append('\t')
                    'u' -> {
                        val hex = s.substring(i + 2, minOf(i + 6, s.length))
                        sb.append(hex.toIntOrNull(16)?.toChar() ?: return null)
                        i += 4
                    }
                    else -> sb.append(e)
                }
                i += 2
            } else {
                sb.append(c)
                i++
            }
        }
        return null
    }

    /** `["a", "b"]` 形式（引用符なしの `[a, b]` も可）のリストを読む。 */
    private fun parseList(v: String): List<String> {
        val t = v.trim().removePrefix("[").removeSuffix("]")
        val out = ArrayList<String>()
        var i = 0
        while (i < t.length) {
            val c = t[i]
            when {
                c == '"' -> {
                    val (s, next) = readQuoted(t, i) ?: break
                    out += s
                    i = next
                }
                c == ',' || c.isWhitespace() -> i++
                else -> {
                    val end = t.indexOf(',', i).let { if (it < 0) t.length else it }
                    t.substring(i, end).trim().takeIf { it.isNotEmpty() }?.let { out += it }
                    i = end
                }
            }
        }
        return out
    }
}
