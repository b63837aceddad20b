/*
 * Builds a folder of three records through the save use case, then queries the repository's
 * filtered flow and compares the titles it returns. setUp picks a fresh folder and waits for the
 * reindex that setup queued. It then saves a Japanese daily note with two tags, an English work
 * note, and a shared inbox item with a fixed creation time. titles() takes one emission of
 * observeFiltered and reduces it to a set, so no assertion depends on the list order. The two
 * tests cover query matching for Japanese and Latin text, and the kind, category, tag and date
 * filters, alone and combined.
 */
package jp.pelveno.lifearchive.data.repository

import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import jp.pelveno.lifearchive.domain.model.Category
import jp.pelveno.lifearchive.domain.model.RecordKind
import jp.pelveno.lifearchive.domain.model.Sources
import jp.pelveno.lifearchive.domain.usecase.SaveRequest
import jp.pelveno.lifearchive.testing.TestFolders
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.time.OffsetDateTime

/** At repository level: full-text search and filters from the Room index. */
@RunWith(AndroidJUnit4::class)
class RecordSearchTest {
    /**
     * This is a getter, so each use reads the container of the application that is current when it
     * runs rather than one captured at construction.
     */
    private val c get() = TestFolders.container

    @Before
    fun setUp() {
        TestFolders.pickFolder()
        // Setup queues a reindex; let it finish so it cannot rebuild the index under the saves below.
        TestFolders.waitUntil {
            WorkManager.getInstance(TestFolders.app).getWorkInfosForUniqueWork("reindex").get().all { it.state.isFinished }
        }
        runBlocking {
            save("散歩の記録", "今日は公園で犬と散歩した。", listOf("犬", "外出"), RecordKind.NOTE, Category.DAILY)
            save("Budget meeting", "Quarterly budget review with the team.", listOf("work"), RecordKind.NOTE, Category.WORK)
            // Only this record gets an explicit createdAt, 2024-01-15 10:00 at +09:00. The date
            // assertions rely on it falling inside January 2024, while the other two records fall
            // after 1 February 2024.
            save("共有された記事", "東京の天気について", emptyList(), RecordKind.SHARED, Category.INBOX, "2024-01-15T10:00:00+09:00")
        }
    }

    private suspend fun save(
        title: String, body: String, tags: List<String>, kind: RecordKind, category: Category, createdAt: String? = null,
    ) = c.saveRecord.execute(
        SaveRequest(existing = null, title = title, body = body, tags = tags, kind = kind,
            source = Sources.MANUAL, category = category, createdAt = createdAt),
    )

    /**
     * first() reads only the current result of the flow. Mapping to a set of titles makes each
     * assertion independent of order and of the other record fields.
     */
    private fun titles(f: RecordFilter): Set<String> =
        runBlocking { c.repository.observeFiltered(f).first() }.map { it.title }.toSet()

    @Test
    fun fullTextSearchFindsJapaneseAndLatinWords() {
        // Each of these queries is a two-character word. That matches the overlapping
        // two-character terms that SearchText.indexText builds from Japanese text.
        assertEquals(setOf("散歩の記録"), titles(RecordFilter(query = "公園")))
        assertEquals(setOf("散歩の記録"), titles(RecordFilter(query = "散歩")))
        assertEquals(setOf("共有された記事"), titles(RecordFilter(query = "天気")))
        // The query is lowercase but the body says "Quarterly". It still matches because the index
        // text is lowercased for Latin words.
        assertEquals(setOf("Budget meeting"), titles(RecordFilter(query = "quarterly")))
        assertEquals(setOf("散歩の記録"), titles(RecordFilter(query = "外出"))) // tag words are searchable
        assertEquals(emptySet<String>(), titles(RecordFilter(query = "存在しない語")))
        // A query of punctuation only has no search terms. The expected result is no records, not
        // all three.
        assertEquals(emptySet<String>(), titles(RecordFilter(query = "!!")))
    }

    @Test
    fun filtersByKindCategoryTagAndDateRange() {
        // An empty filter applies no constraint, so all three saved records come back.
        assertEquals(3, titles(RecordFilter()).size)
        assertEquals(setOf("共有された記事"), titles(RecordFilter(kind = RecordKind.SHARED)))
        assertEquals(setOf("Budget meeting"), titles(RecordFilter(category = Category.WORK)))
        assertEquals(setOf("散歩の記録"), titles(RecordFilter(tag = "犬")))
        val jan = OffsetDateTime.parse("2024-01-01T00:00:00+09:00").toInstant().toEpochMilli()
        val feb = OffsetDateTime.parse("2024-02-01T00:00:00+09:00").toInstant().toEpochMilli()
        // The shared record's 2024-01-15 timestamp falls between the two epoch-millisecond bounds,
        // both taken at +09:00. The other records do not.
        assertEquals(setOf("共有された記事"), titles(RecordFilter(fromEpoch = jan, toEpoch = feb)))
        // With only a lower bound of 1 February 2024, the two records saved without createdAt are
        // found.
        assertEquals(2, titles(RecordFilter(fromEpoch = feb)).size)
        // Search and filters combine.
        assertEquals(emptySet<String>(), titles(RecordFilter(query = "公園", category = Category.WORK)))
        // Tags come back distinct and in plain string order: "work" sorts before "外出", which sorts
        // before "犬" by code point. The shared record adds no tags.
        assertEquals(listOf("work", "外出", "犬"), runBlocking { c.repository.observeAllTags().first() })
    }
}
