/*
 * Renders the home screen's action block: a full-width new-note button, a row with record and
 * file-import buttons, and a list button that shows the current count. The callbacks and the file
 * picker are supplied at construction, so invoking the item only lays out buttons and forwards
 * clicks.
 */
package jp.pelveno.lifearchive.ui.home

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The picker's results come back as a list of Uris to whatever callback registered the launcher,
 * not to this class.
 */
class HomeActionsItem(
    private val onNewNote: () -> Unit,
    private val onOpenList: () -> Unit,
    private val onRecord: () -> Unit,
    private val picker: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
    private val total: State<@JvmSuppressWildcards Int>,
) {
  /**
   * Reads total.value during composition, so the list button's label recomposes whenever that
   * State changes.
   */
  @Composable
  operator fun invoke(
    item: LazyItemScope,
  ) {
    Column(
        modifier = Modifier.padding(top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Button(
          onClick = onNewNote,
          modifier = Modifier.fillMaxWidth(),
      ) {
        Text("新規メモ")
      }
      Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        // Both row buttons take weight 1f, so they split the row width equally after the 8dp gap.
        FilledTonalButton(
            onClick = onRecord,
            modifier = Modifier.weight(1f),
        ) {
          Text("記録する")
        }
        // Any file type may be picked.
        FilledTonalButton(
            onClick = { picker.launch(arrayOf("*/*")) },
            modifier = Modifier.weight(1f),
        ) {
          Text("ファイルを取り込む")
        }
      }
      OutlinedButton(
          onClick = onOpenList,
          modifier = Modifier.fillMaxWidth(),
      ) {
        Text("一覧を見る（${total.value}件）")
      }
    }
  }
}
