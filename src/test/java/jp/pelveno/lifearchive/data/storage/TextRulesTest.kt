/*
 * Checks, on the plain JVM without the Android runner, the Markdown file format of MarkdownStore
 * and the search terms of SearchText. One record full of awkward characters must survive render
 * and then parse unchanged. Editing its body must be flagged because the stored content hash no
 * longer matches. A file without the app's front matter must be read as external, with its heading
 * used as the title. Other assertions cover the tag-input splitting rules and how index text and
 * match queries are formed for Japanese and Latin words.
 */
package jp.pelveno.lifearchive.data.storage

import jp.pelveno.lifearchive.domain.model.ArchiveRecord
import jp.pelveno.lifearchive.domain.model.AttachmentRef
import jp.pelveno.lifearchive.domain.model.Privacy
import jp.pelveno.lifearchive.domain.model.RecordKind
import jp.pelveno.lifearchive.domain.model.Statuses
import jp.pelveno.lifearchive.util.Hashing
import jp.pelveno.lifearchive.util.SearchText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules of the Markdown file format and of the search terms. */
class TextRulesTest {
    /**
     * The body holds a colon, quotes, a blank line and a "---" line. All of these must stay body
     * text rather than being read as front matter.
     */
    private val body = "1行目: \"引用\"\n\n---\n末尾\n"
    /**
     * The title holds a colon, quotes and a backslash, a tag holds a comma, and the extra
     * front-matter lines include a comment. contentSha256 is computed from the body itself, so a
     * parse sees the body as unmodified.
     */
    private val rec = ArchiveRecord(
        id = "a1b2", title = "題名: \"x\" \\ y", body = body, createdAt = "2025-01-02T09:30:00+09:00",
        updatedAt = "2025-01-03T10:00:00+09:00", kind = RecordKind.VOICE, source = "voice", sourceRef = "ref#1",
        sourceRecordId = null, tags = listOf("犬", "a, b"), privacy = Privacy.WORK, status = Statuses.ORIGINAL,
        attachments = listOf(AttachmentRef("90_Originals/audio/x.m4a", "録音 1.m4a", "audio/mp4", "ab", 12)),
        contentSha256 = Hashing.sha256Hex(body), extraFrontMatter = listOf("aliases:", "  - メモ", "# コメント"),
        relPath = "02_Conversations/Voice/x.md", mdUri = "content://x",
    )

    @Test
    fun renderThenParseGivesSameRecord() {
        assertEquals(rec, MarkdownStore.parse(MarkdownStore.render(rec), rec.relPath, rec.mdUri, 0L))
    }

    @Test
    fun bodyEditedOutsideIsExternallyModified() {
        // Changing only the body makes its hash differ from the contentSha256 stored in the front
        // matter.
        val md = MarkdownStore.render(rec).replace("末尾", "外で編集")
        assertTrue(MarkdownStore.parse(md, rec.relPath, "", 0L).externallyModified)
    }

    @Test
    fun fileWithoutAppFrontMatterIsExternal() {
        val r = MarkdownStore.parse("---\ntitle: 他アプリ\n---\n# 見出し\n本文", "00_Inbox/n.md", "", 0L)
        assertEquals(Statuses.EXTERNAL, r.status)
        assertTrue(r.isExternal)
        assertEquals("見出し", r.title)
        assertFalse(r.externallyModified)
        // Splitting uses both "," and "、". Blank entries and the repeated "a" are dropped, and
        // first-seen order is kept: " a, ,b、a" gives a, b.
        assertEquals(listOf("a", "b"), MarkdownStore.parseTagInput(" a, ,b、a"))
    }

    @Test
    fun searchTermsAgreeForJapaneseAndLatin() {
        // The Japanese run becomes overlapping pairs, with its last character alone: 日本語のメモ gives
        // 日本 本語 語の のメ メモ モ. The Latin word is lowercased to abc.
        assertEquals("日本 本語 語の のメ メモ モ abc", SearchText.indexText("日本語のメモ ABC"))
        // The full-width space and full-width letters are folded first. The Japanese run becomes
        // one quoted phrase of pairs without the lone last character, and the Latin word becomes a
        // quoted prefix term ending in "*".
        assertEquals("\"日本 本語\" \"abc*\"", SearchText.matchQuery("日本語　ＡＢＣ"))
        // A single character cannot form a pair, so it becomes a prefix term.
        assertEquals("\"本*\"", SearchText.matchQuery("本"))
        // Input with no letters gives no query at all.
        assertNull(SearchText.matchQuery(" !? "))
    }
}
