/*
 * Asks before a record is deleted. The record's Markdown goes to _meta/trash; when the record has
 * attachments, a checkbox chooses whether they are deleted too.
 */
package jp.pelveno.lifearchive.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment

/**
 * onConfirm receives the checkbox value, which stays false when the record has no attachments.
 */
@Composable
fun DeleteDialog(
    targetLabel: String,
    hasAttachments: Boolean,
    onConfirm: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    var withAttachments by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("記録を削除しますか") },
        text = {
            Column {
                Text("「${targetLabel.ifBlank { "(無題)" }}」を削除します。本文の控えは _meta/trash に残ります。")
                if (hasAttachments) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = withAttachments, onCheckedChange = { withAttachments = it })
                        Text("添付ファイルも削除する", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(withAttachments) }) { Text("削除する") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("キャンセル") }
        },
    )
}
