/*
 * Builds the single screen used both to add a record and to edit one, driven by an EditorViewModel
 * that is created per record ID. The text fields and chips read from and write to the view model's
 * mutable properties directly. The top-bar actions call save and delete on the view model, which
 * report completion through onSaved and onDeleted. While the view model is loading, LoadingBox
 * replaces the form. After the Scaffold, a draft-restore dialog and a delete confirmation are
 * drawn on top whenever their conditions in the view model or local state hold.
 */
package jp.pelveno.lifearchive.ui.editor

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import jp.pelveno.lifearchive.LifeArchiveApp
import jp.pelveno.lifearchive.domain.model.Category
import jp.pelveno.lifearchive.domain.model.Privacy
import jp.pelveno.lifearchive.ui.common.Banner
import jp.pelveno.lifearchive.ui.common.DeleteDialog
import jp.pelveno.lifearchive.ui.common.LoadingBox

/** 追加・編集の統合画面。recordId が null なら新規作成。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditorScreen(
    recordId: String?,
    onClose: () -> Unit,
    onSaved: (String) -> Unit,
    onDeleted: () -> Unit,
) {
    // The cast requires the application class to be LifeArchiveApp; any other Application type
    // would throw ClassCastException here.
    val container = (LocalContext.current.applicationContext as LifeArchiveApp).container
    // The key embeds the record ID, so "editor-new", "editor-abc" and so on each get their own
    // instance in the store rather than reusing one built for a different recordId. The factory
    // runs only when no instance exists yet for that key.
    val vm: EditorViewModel = viewModel(
        key = "editor-${recordId ?: "new"}",
        factory = object : ViewModelProvider.Factory {
            // The factory ignores modelClass and always builds an EditorViewModel, so the
            // unchecked cast holds only because this call requests that type.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                EditorViewModel(container, recordId) as T
        }
    )
    // This UI-only flag controls the delete dialog; remember keeps it across recompositions.
    val confirmDelete = remember { mutableStateOf(false) }
    // Copied into a local so the null checks below can smart-cast it, which a property of another
    // class cannot do. Non-null means an existing record was loaded, and that switches the delete
    // button, the external banner and the category/path section.
    val existing = vm.existing

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(if (recordId == null) "新規記録" else "記録の編集")
                },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "戻る")
                    }
                },
                actions = {
                    TextButton(onClick = { vm.save(onSaved) }, enabled = !vm.saving) {
                        Text("保存")
                    }
                    if (existing != null) {
                        // Delete appears only for an existing record, and it is also locked while
                        // saving.
                        IconButton(onClick = { confirmDelete.value = true }, enabled = !vm.saving) {
                            Icon(Icons.Default.Delete, contentDescription = "削除")
                        }
                    }
                }
            )
        }
    ) { inner ->
        if (vm.loading) {
            // padding(inner) keeps LoadingBox clear of the top bar.
            Column(modifier = Modifier.padding(inner)) {
                LoadingBox()
            }
        } else {
            // Order matters: the inner padding and imePadding shrink the viewport before
            // verticalScroll applies, and the trailing padding lies inside the scrolled content,
            // so it scrolls along with the fields.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(inner)
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                vm.error?.let { Banner(text = it, isError = true) }
                // The warning appears only for records flagged isExternal.
                if (existing != null && existing.isExternal) {
                    Banner(
                        text = "アプリ外の Markdown です。保存すると、管理用の情報（ID・日時など）が" +
                            "先頭に追加されます。元の内容は編集履歴に残ります。",
                    )
                }

                OutlinedTextField(
                    value = vm.title,
                    onValueChange = { vm.title = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("タイトル（任意）") },
                    singleLine = true,
                )

                OutlinedTextField(
                    value = vm.body,
                    onValueChange = { vm.body = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("本文（Markdown）") },
                    minLines = 10,
                )

                // Tags stay as the raw comma-separated string the user typed.
                OutlinedTextField(
                    value = vm.tags,
                    onValueChange = { vm.tags = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("タグ（カンマ区切り）") },
                    singleLine = true,
                )

                // Only new records pick a category, limited to Category.selectable; existing
                // records show their relPath instead.
                if (existing == null) {
                    Text("保存先の分類", style = MaterialTheme.typography.labelLarge)
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        for (category in Category.selectable) {
                            FilterChip(
                                selected = vm.category == category,
                                onClick = { vm.category = category },
                                label = { Text(category.label) },
                            )
                        }
                    }
                } else {
                    Text(
                        "保存場所: ${existing.relPath}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                Text("機密区分（AI 送信前の確認に使います）", style = MaterialTheme.typography.labelLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Every Privacy value is offered, and exactly one chip matches vm.privacy.
                    for (p in Privacy.entries) {
                        FilterChip(
                            selected = vm.privacy == p,
                            onClick = { vm.privacy = p },
                            label = { Text(p.label) },
                        )
                    }
                }

                Text(
                    text = "入力内容は自動で端末内に下書き保存されます。「保存」で記録フォルダに Markdown として書き込みます。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    // 下書き復元の提示。
    val draft = vm.offerDraft
    // The dialog appears while offerDraft is non-null. Its empty onDismissRequest means tapping
    // outside or pressing back does nothing, so only restore or discard act. The preview is the
    // title if it is non-blank, otherwise the first 60 characters of the body. It is capped at 60
    // again, so a 100-character title shows 60.
    if (draft != null) {
        AlertDialog(
            onDismissRequest = {},
            title = { Text("未保存の下書きがあります") },
            text = {
                val preview = draft.title.ifBlank { draft.body.take(60) }
                Text("前回の入力が保存されないまま残っています。\n\n${preview.take(60)}")
            },
            confirmButton = {
                TextButton(onClick = { vm.restoreDraft() }) { Text("復元する") }
            },
            dismissButton = {
                TextButton(onClick = { vm.discardDraft() }) { Text("破棄する") }
            },
        )
    }

    // Both the flag and a loaded record are required. onConfirm clears the flag before calling
    // delete and passes the dialog's withAttachments choice through.
    if (confirmDelete.value && existing != null) {
        DeleteDialog(
            targetLabel = existing.title,
            hasAttachments = existing.attachments.isNotEmpty(),
            onConfirm = { withAttachments ->
                confirmDelete.value = false
                vm.delete(withAttachments, onDeleted)
            },
            onDismiss = { confirmDelete.value = false },
        )
    }
}
