/*
 * Streams an export's conversations JSON with JsonReader, building a Map/List tree for one
 * conversation at a time and passing each to a suspend callback, so the whole file is never held
 * in memory at once. Each map can then go to parseConversation. It walks the mapping tree from the
 * leaf back through parent links, restores root-to-leaf order, drops system, tool, hidden and
 * empty messages, and flattens content to text. toMarkdownBody renders the result with one heading
 * per message, and isConversationsEntry picks which entry names to read.
 */
package jp.pelveno.lifearchive.data.importers

import android.util.JsonReader
import android.util.JsonToken
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import jp.pelveno.lifearchive.util.Timestamps

/**
 * ChatGPT の data export ZIP（Web 版ChatGPT のデータエクスポートで得られる ZIP）から
 * conversations*.json を読み、自分と AI の発言だけを本文に直した ChatGptConversation に変換する。
 *
 * conversations-*.json はトップレベルの配列なので JsonReader でストリーム解析し、
 * 1 会話ぶんごとに DOM（Map）を組み立ててコールバックに渡す。
 * → 巨大ファイルでもメモリに全体を抱えない。
 */
object ChatGptZipImporter {

    /**
     * The whole name must match, such as "conversations.json" or "conversations-3.json", so a name
     * with a directory prefix is rejected.
     */
    private val ENTRY = Regex("^conversations(-\\d+)?\\.json$")
    fun isConversationsEntry(name: String) = ENTRY.matches(name)

    /**
     * conversations*.json の中身を、会話を 1 件ずつ解析しながら [onConversation] に渡す。
     * トップレベルが配列でも、"conversations" 配列を持つオブジェクトでも読める。
     */
    suspend fun streamConversations(
        input: InputStream,
        onConversation: suspend (Map<String, Any?>) -> Unit,
    ) {
        // use closes the reader, and with it the input stream, whether parsing finishes or throws.
        JsonReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
            when (reader.peek()) {
                JsonToken.BEGIN_ARRAY -> readConversationArray(reader, onConversation)
                JsonToken.BEGIN_OBJECT -> {
                    reader.beginObject()
                    while (reader.hasNext()) {
                        // Only a "conversations" key holding an array is streamed, and every other
                        // value is skipped, so an object without that key produces no callbacks.
                        if (reader.nextName() == "conversations" && reader.peek() == JsonToken.BEGIN_ARRAY) {
                            readConversationArray(reader, onConversation)
                        } else reader.skipValue()
                    }
                    reader.endObject()
                }
                else -> throw IOException("想定外の JSON 形式です")
            }
        }
    }

    private suspend fun readConversationArray(reader: JsonReader, onConversation: suspend (Map<String, Any?>) -> Unit) {
        reader.beginArray()
        while (reader.hasNext()) {
            // Each element is fully built before the callback runs, and elements that are not
            // objects are dropped silently.
            val v = readAny(reader)
            asMap(v)?.let { onConversation(it) }
        }
        reader.endArray()
    }

    /** JsonReader のトークンを Map/List/String/Double/Boolean/null の DOM に読み取る。 */
    private fun readAny(r: JsonReader): Any? = when (r.peek()) {
        JsonToken.BEGIN_OBJECT -> {
            val m = LinkedHashMap<String, Any?>()
            r.beginObject()
            while (r.hasNext()) {
                val k = r.nextName()
                m[k] = readAny(r)
            }
            r.endObject()
            m
        }
        JsonToken.BEGIN_ARRAY -> {
            val l = ArrayList<Any?>()
            r.beginArray()
            while (r.hasNext()) l.add(readAny(r))
            r.endArray()
            l
        }
        JsonToken.STRING -> r.nextString()
        JsonToken.NUMBER -> r.nextDouble()
        JsonToken.BOOLEAN -> r.nextBoolean()
        JsonToken.NULL -> { r.nextNull(); null }
        else -> { r.skipValue(); null }
    }

    @Suppress("UNCHECKED_CAST")
    private fun asMap(x: Any?): Map<String, Any?>? = x as? Map<String, Any?>
    @Suppress("UNCHECKED_CAST")
    private fun asList(x: Any?): List<Any?>? = x as? List<Any?>

    /** 会話 1 件を ChatGptConversation に変換する。mapping か ID が無ければ null。 */
    fun parseConversation(conv: Map<String, Any?>): ChatGptConversation? {
        val mapping = asMap(conv["mapping"]) ?: return null
        // conversation_id takes priority over id, and a non-string value makes the whole
        // conversation return null.
        val id = (conv["conversation_id"] ?: conv["id"]) as? String ?: return null
        // A missing or blank title falls back to the untitled label.
        val title = (conv["title"] as? String)?.trim().orEmpty().ifEmpty { "(無題の会話)" }
        val createTime = (conv["create_time"] as? Number)?.toDouble()
        val updateTime = (conv["update_time"] as? Number)?.toDouble()

        // 終点ノード（current_node）から parent をたどって会話の線形な流れを復元する。
        val leaf: String? = (conv["current_node"] as? String)?.takeIf { mapping[it] != null }
            ?: findLeaf(mapping)

        val chain = ArrayList<Map<String, Any?>>()
        var cur = leaf
        val visited = HashSet<String>()
        // visited stops a parent cycle and the size cap bounds the walk. A node missing from
        // mapping ends the chain at that point, leaving only the nodes collected from the leaf
        // upward.
        while (cur != null && visited.add(cur) && visited.size <= 200_000) {
            val node = asMap(mapping[cur]) ?: break
            chain.add(node)
            cur = node["parent"] as? String
        }
        chain.reverse() // root → leaf

        val messages = ArrayList<ChatGptMessage>()
        for (node in chain) {
            val msg = asMap(node["message"]) ?: continue
            val role = (asMap(msg["author"])?.get("role") as? String) ?: continue
            // 制御用メッセージ（system）・内部実行（tool）・非表示メッセージは取り込まない
            if (role == "system" || role == "tool") continue
            // A message is hidden only when the flag is exactly true. A missing or non-boolean
            // flag keeps it.
            if ((asMap(msg["metadata"])?.get("is_visually_hidden_from_conversation") as? Boolean) == true) continue
            val content = asMap(msg["content"]) ?: continue
            val text = extractText(content).trim()
            // A message whose text is empty after trimming is skipped, such as one whose content
            // type is in SKIP_TYPES.
            if (text.isEmpty()) continue
            messages += ChatGptMessage(role, text, (msg["create_time"] as? Number)?.toDouble())
        }
        return ChatGptConversation(id, title, createTime, updateTime, messages)
    }

    /** current_node が使えない場合の保険：children を持たない最新の葉を終点にする。 */
    private fun findLeaf(mapping: Map<String, Any?>): String? {
        var best: String? = null
        // bestTime starts at -1 so a childless node with no create_time, which counts as 0.0, can
        // still win. Because the test is >=, the later of two equal times wins in file order. With
        // times 5.0 and 5.0, the second node becomes the leaf.
        var bestTime = -1.0
        for ((key, value) in mapping) {
            val node = asMap(value) ?: continue
            val children = asList(node["children"])
            if (children != null && children.isNotEmpty()) continue
            val t = (asMap(node["message"])?.get("create_time") as? Number)?.toDouble() ?: 0.0
            if (best == null || t >= bestTime) { best = key; bestTime = t }
        }
        return best
    }

    /** ChatGPT の content から本文だけを文字列にする（画像・音声などは記号に置き換え）。 */
    private fun extractText(content: Map<String, Any?>): String {
        // Content with no content_type is treated as plain text.
        val ctype = (content["content_type"] as? String) ?: "text"
        if (ctype in SKIP_TYPES) return ""
        val parts = asList(content["parts"])
        if (parts != null) {
            val out = ArrayList<String>()
            for (p in parts) {
                when (p) {
                    is String -> if (p.isNotBlank()) out += p
                    is Map<*, *> -> {
                        val pm = asMap(p)
                        val t = pm?.get("text") as? String
                        if (!t.isNullOrBlank()) {
                            out += t
                        } else {
                            // A map part without usable text becomes a bracketed marker chosen by
                            // placeholder.
                            out += placeholder(pm?.get("content_type") as? String)
                        }
                    }
                }
            }
            // Kept parts are joined with blank lines between them. Parts that are neither strings
            // nor maps are ignored.
            return out.joinToString("\n\n")
        }
        val text = content["text"] as? String ?: return ""
        // Without parts, code content is wrapped in a fenced block and any other type returns its
        // text as is.
        return if (ctype == "code") "```\n$text\n```" else text
    }

    /**
     * The checks run in order, so a type containing both "image" and "audio" maps to the image
     * marker.
     */
    private fun placeholder(type: String?): String = when {
        type == null -> "[添付]"
        type.contains("image") -> "[画像]"
        type.contains("audio") || type.contains("video") -> "[音声／映像]"
        else -> "[添付]"
    }

    // ---- 本文（Markdown）化 ----

    fun toMarkdownBody(conv: ChatGptConversation): String {
        val sb = StringBuilder()
        sb.append("> ChatGPT のエクスポートから取り込み（会話ID: ").append(conv.id).append("）\n\n")
        for (m in conv.messages) {
            // Roles other than user and assistant use their raw role string as the heading.
            val who = when (m.role) {
                "user" -> "あなた"
                "assistant" -> "ChatGPT"
                else -> m.role
            }
            sb.append("## ").append(who)
            // The time is appended only when the message has one, converted from epoch seconds for
            // display.
            m.time?.let { sb.append(" (").append(Timestamps.display(Timestamps.format(Timestamps.fromEpochSeconds(it)))).append(")") }
            sb.append("\n\n").append(m.text).append("\n\n")
        }
        // trimEnd removes the blank lines left after the last message.
        return sb.toString().trimEnd()
    }

    /** 本文に取り込まない content_type（思考過程・実行結果・ブラウズ表示・エラー・引用など）。 */
    private val SKIP_TYPES = setOf(
        "thoughts", "reasoning_recap", "execution_output",
        "tether_browsing_display", "system_error", "tether_quote",
    )

}
