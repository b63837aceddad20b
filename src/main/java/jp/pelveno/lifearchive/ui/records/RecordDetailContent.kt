/*
 * Renders the record detail screen inside the scaffold padding in one of three states: a loading
 * box while the view model reports loading, an error banner with a back button when no record is
 * present, or a lazy list of sections. The derived records, settings and jobs are read from State
 * holders passed in, while showImport and historyOpen are MutableState flags written here and
 * shared with the caller. RecordDetailItems supplies the item builders for the header, body
 * chunks, attachments and history.
 */
package jp.pelveno.lifearchive.ui.records

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import jp.pelveno.lifearchive.data.local.AiJobEntity
import jp.pelveno.lifearchive.data.storage.AppSettings
import jp.pelveno.lifearchive.domain.model.ArchiveRecord
import jp.pelveno.lifearchive.domain.model.RecordSummary
import jp.pelveno.lifearchive.ui.common.Banner
import jp.pelveno.lifearchive.ui.common.LoadingBox

/** Scaffold content of the record detail screen: loading/missing states or
 *  the LazyColumn (body/attachments/related/AI actions/jobs/history). */
internal class RecordDetailContent(
    private val vm: RecordDetailViewModel,
    private val rec: ArchiveRecord?,
    private val onOpenRecord: (String) -> Unit,
    private val context: Context,
    private val derived: State<List<RecordSummary>>,
    private val settings: State<AppSettings>,
    private val jobs: State<List<AiJobEntity>>,
    private val onBack: () -> Unit,
    private val showImport: MutableState<Boolean>,
    private val historyOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(inner: PaddingValues) {
      // Loading wins over everything else, so a null record during loading shows the spinner
      // rather than the error banner.
      if (vm.loading) {
        Column(Modifier.padding(inner)) {
          LoadingBox()
        }
        return
      }
      // Copying into a local lets the null check below narrow rec to non-null for all the item
      // lambdas.
      val rec = this.rec
      if (rec == null) {
        Column(Modifier.padding(inner).padding(16.dp)) {
          Banner(
            "この記録を読み込めませんでした。削除された、またはフォルダにアクセスできない可能性があります。",
            isError = true,
          )
          OutlinedButton(onBack) { Text("戻る") }
        }
        return
      }

      // Keyed on the body text, so chunkBody runs again only when the body changes, not on every
      // recomposition.
      val chunks = remember(rec.body) { chunkBody(rec.body) }
      LazyColumn(Modifier.padding(inner).padding(horizontal = 16.dp)) {
        item { RecordDetailItems.header(rec, onOpenRecord, this@item) }

        // ---- 本文 -----------------------------------------------------------
        if (chunks.isEmpty()) {
          item { Text("本文はありません", style = MaterialTheme.typography.bodyMedium) }
        }
        // Each section prefixes its keys ("body-", "att-", "d-", "job-", "h-") so that keys stay
        // unique across the one LazyColumn, for example "body-0" versus "h-0".
        items(chunks.size, key = { "body-$it" }, itemContent = RecordDetailItems.body(chunks))

        // ---- 添付 -----------------------------------------------------------
        if (rec.attachments.isNotEmpty()) {
          item { SectionTitle("添付写真") }
          // Keys use the attachment path, so two attachments with the same path would produce
          // duplicate keys, which LazyColumn does not accept.
          items(
            rec.attachments,
            key = { "att-" + it.path },
            itemContent = RecordDetailItems.attachments(
              rec.attachments,
              context,
              vm
            )
          )
        }

        // ---- 関連（派生）-------------------------------------------------------
        if (derived.value.isNotEmpty()) {
          item { SectionTitle("関連") }
          // Reading derived.value here ties the list to that state, so new related records
          // recompose the section.
          items(derived.value, key = { "d-" + it.id }) { d ->
            DerivedCard(d, onOpen = { onOpenRecord(d.id) })
          }
        }

        // ---- AI アクション --------------------------------------------------
        item { SectionTitle("AI アクション") }
        item {
          // Import only sets the caller-owned showImport flag; the caller decides what to show for
          // it.
          RecordActionsBar(
            rec = rec,
            vm = vm,
            hasAi = settings.value.aiEnabled,
            onImport = { showImport.value = true },
          )
        }

        // ---- AI ジョブ -------------------------------------------------------
        if (jobs.value.isNotEmpty()) {
          item { SectionTitle("AI ジョブ") }
          items(jobs.value, key = { "job-" + it.id }) { job ->
            JobRow(job, onCancel = { vm.cancelJob(job.id) })
          }
        }

        // ---- 履歴 -----------------------------------------------------------
        item { SectionTitle("変更履歴") }
        item {
          // The flag flips first and vm.loadHistory is called only when it becomes true, so
          // closing the list never calls the view model.
          TextButton(onClick = {
            historyOpen.value = !historyOpen.value
            if (historyOpen.value) vm.loadHistory()
          }) {
            Text(if (historyOpen.value) "▾ 履歴を閉じる" else "▸ 履歴を表示")
          }
        }
        if (historyOpen.value) {
          val h = vm.history
          // A null history means it has not arrived yet, so a spinner shows; an empty list means
          // there are no entries.
          if (h == null) {
            item { CircularProgressIndicator(modifier = Modifier.size(24.dp)) }
          } else if (h.isEmpty()) {
            item {
              Text("履歴はまだありません", style = MaterialTheme.typography.bodyMedium)
            }
          } else {
            items(h, key = { "h-" + it.name }, itemContent = RecordDetailItems.histories(h, vm))
          }
        }

        // Trailing space so the last row does not sit flush against the bottom edge.
        item { Spacer(Modifier.size(24.dp)) }
      }
    }
}
