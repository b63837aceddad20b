/*
 * Shows the record list with a search field and four dropdown filters. Each input writes its value
 * straight into a state holder on the view model. The screen collects those holders, the tag list
 * and the result list, and does no filtering itself: it only renders whatever `results` holds.
 * Each result becomes a card, and tapping it passes the record's id to `onOpenRecord`. The derived
 * `hasFilter` flag chooses the wording of both the count line and the empty-list message.
 */
package jp.pelveno.lifearchive.ui.records

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import jp.pelveno.lifearchive.LifeArchiveApp
import jp.pelveno.lifearchive.domain.model.Category
import jp.pelveno.lifearchive.domain.model.RecordKind
import jp.pelveno.lifearchive.ui.common.BackNavigationIcon
import jp.pelveno.lifearchive.ui.common.FilterDropdown
import jp.pelveno.lifearchive.ui.common.RecordTypeBadge
import jp.pelveno.lifearchive.util.Timestamps

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordListScreen(onBack: () -> Unit, onOpenRecord: (String) -> Unit) {
    // The view model is built from the application's container
    val container = (LocalContext.current.applicationContext as LifeArchiveApp).container
    // `viewModel` calls this factory only when no instance is stored for the current owner yet.
    // The container is therefore captured once, and later recompositions reuse the same view
    // model.
    val vm: RecordListViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            // The factory ignores `modelClass` and always builds a `RecordListViewModel`, so the
            // cast to `T` cannot be checked at runtime. It holds only while this factory is asked
            // for that one type.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = RecordListViewModel(container) as T
        },
    )
    // Each holder is collected only while the lifecycle is at least STARTED. Any new value
    // recomposes the screen with the latest snapshot.
    val query by vm.query.collectAsStateWithLifecycle()
    val kind by vm.kind.collectAsStateWithLifecycle()
    val category by vm.category.collectAsStateWithLifecycle()
    val tag by vm.tag.collectAsStateWithLifecycle()
    val range by vm.range.collectAsStateWithLifecycle()
    val allTags by vm.tags.collectAsStateWithLifecycle()
    val results by vm.results.collectAsStateWithLifecycle()

    // A query made only of spaces counts as no filter. For example, with every dropdown null and
    // the query "  ", this is false, so an empty list reads "記録がまだありません。" rather than the no-match
    // hint.
    val hasFilter = kind != null || category != null || tag != null || range != null || query.isNotBlank()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("記録の一覧", fontWeight = FontWeight.SemiBold) },
                navigationIcon = { BackNavigationIcon(onBack) },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .padding(horizontal = 16.dp),
        ) {
            // 検索バー
            OutlinedTextField(
                value = query,
                onValueChange = { vm.query.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("記録・メモ・タグを検索") },
                trailingIcon = {
                    if (query.isNotBlank()) {
                        // The button appears only for a non-blank query. Resetting the query to ""
                        // also clears `hasFilter` when no dropdown is set.
                        TextButton(onClick = { vm.query.value = "" }) { Text("消す") }
                    }
                },
                singleLine = true,
            )

            // 絞り込み（横スクロール）
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(0.dp),
            ) {
                // All four dropdowns follow one pattern: options are (value, label) pairs, and a
                // selection is written straight into the matching view-model field.
                FilterDropdown(
                    label = "種類",
                    options = RecordKind.entries.map { it to it.label },
                    selected = kind,
                    onSelect = { vm.kind.value = it },
                )
                FilterDropdown(
                    label = "分類",
                    options = Category.entries.map { it to it.label },
                    selected = category,
                    onSelect = { vm.category.value = it },
                )
                // Tag options come from the collected `allTags`, so the list follows whatever tags
                // the view model emits. Only the label gets the prefix: tag "旅行" shows as "#旅行",
                // but "旅行" is what gets stored.
                FilterDropdown(
                    label = "タグ",
                    options = allTags.map { it to "#$it" },
                    selected = tag,
                    onSelect = { vm.tag.value = it },
                )
                FilterDropdown(
                    label = "期間",
                    options = DateRange.entries.map { it to it.label },
                    selected = range,
                    onSelect = { vm.range.value = it },
                )
                // Clears the four dropdowns at once; the search query is left as typed.
                if (kind != null || category != null || tag != null || range != null) {
                    TextButton(onClick = { vm.clearFilters() }) { Text("絞り込みを解除") }
                }
            }

            // The count always reflects the current `results`. Three results with a tag selected
            // give "3 件（絞り込み中）"; three with nothing set give "3 件".
            Text(
                "${results.size} 件" + if (hasFilter) "（絞り込み中）" else "",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(vertical = 4.dp),
            )

            // The message sits above the list. The `LazyColumn` below is still composed and simply
            // has no items.
            if (results.isEmpty()) {
                Text(
                    text = if (hasFilter) "条件に合う記録がありません。検索語や絞り込みを変えてみてください。"
                    else "記録がまだありません。",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 16.dp),
                )
            }

            LazyColumn {
                // Keying by id keeps each card's state tied to its record when results reorder or
                // shrink. Ids must be unique within `results`, because `LazyColumn` rejects
                // duplicate keys.
                items(results, key = { it.id }) { r ->
                    Card(
                        onClick = { onOpenRecord(r.id) },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The badge and the time label sit at the start of the header row.
                                RecordTypeBadge(kind = r.kind)
                                Text(
                                    " ${Timestamps.display(r.createdAt)}",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                // The weighted spacer takes all the leftover width, which pushes
                                // the attachment marker to the right edge.
                                Spacer(
                                    modifier = Modifier.weight(1f),
                                )
                                Column(horizontalAlignment = Alignment.End) {
                                    // A record without attachments leaves that column empty.
                                    if (r.attachmentCount > 0) Text("添付 ${r.attachmentCount}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                            }
                            // Long titles are cut at two lines with an ellipsis, so card height
                            // stays bounded.
                            Text(
                                r.title,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // A blank preview is left out entirely, so no empty text line takes up
                            // space in the card.
                            if (r.preview.isNotBlank()) {
                                Text(
                                    r.preview,
                                    style = MaterialTheme.typography.bodySmall,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
