/*
 * Turns five editable filter inputs into a live list of record summaries from the repository, and
 * also exposes a live list of all tags. Any change to the query, kind, category, tag or range
 * rebuilds a RecordFilter and switches to a fresh repository observation. Both outputs start as
 * empty lists and keep collecting for five seconds after the last subscriber leaves.
 */
package jp.pelveno.lifearchive.ui.records

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.pelveno.lifearchive.AppContainer
import jp.pelveno.lifearchive.data.repository.RecordFilter
import jp.pelveno.lifearchive.domain.model.Category
import jp.pelveno.lifearchive.domain.model.RecordKind
import jp.pelveno.lifearchive.domain.model.RecordSummary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn

@OptIn(kotlinx.coroutines.FlowPreview::class)
class RecordListViewModel(c: AppContainer) : ViewModel() {
    val query = MutableStateFlow("")
    val kind = MutableStateFlow<RecordKind?>(null)
    val category = MutableStateFlow<Category?>(null)
    val tag = MutableStateFlow<String?>(null)
    val range = MutableStateFlow<DateRange?>(null)

    val tags: StateFlow<List<String>> = c.repository.observeAllTags()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * The query only counts once it has stayed unchanged for 250 ms, and it is trimmed before use.
     * The range start is computed when the filter is rebuilt, so it stays fixed at that moment
     * rather than following the clock.
     */
    private val filter: Flow<RecordFilter> = combine(
        query.debounce(250),
        kind,
        category,
        tag,
        range,
    ) { q, k, cat, t, r ->
        RecordFilter(
            query = q.trim(),
            kind = k,
            category = cat,
            tag = t,
            fromEpoch = r?.fromEpochMillis(),
        )
    }

    /**
     * flatMapLatest cancels the previous repository observation whenever a new filter arrives, so
     * stale results never overwrite newer ones.
     */
    val results: StateFlow<List<RecordSummary>> = filter
        .flatMapLatest { c.repository.observeFiltered(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Leaves the search query as typed and returns only the four selectors to their initial null.
     */
    fun clearFilters() {
        kind.value = null
        category.value = null
        tag.value = null
        range.value = null
    }
}
