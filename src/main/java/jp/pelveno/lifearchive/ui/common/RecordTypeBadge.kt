/*
 * A small tinted label naming a record's kind, e.g. "メモ" or "音声".
 */
package jp.pelveno.lifearchive.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import jp.pelveno.lifearchive.domain.model.RecordKind

/**
 * Draws kind.label in small secondary-container colours. The background modifier comes before
 * padding, so the tint and its 4 dp rounded corners cover the padded area around the text as well.
 * Swapping the two modifiers would tint only the text's own bounds.
 */
@Composable
fun RecordTypeBadge(kind: RecordKind) {
    Text(
        kind.label,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSecondaryContainer,
        modifier = Modifier
            .background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}
