/*
 * A filter chip that opens a menu of labelled options. The first entry, "すべて", clears the
 * filter by passing null to onSelect.
 */
package jp.pelveno.lifearchive.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The chip shows the label alone while nothing is selected, and "label: option" once an option
 * is. For example, kind NOTE selected under "種類" reads "種類: メモ".
 */
@Composable
fun <T> FilterDropdown(
    label: String,
    options: List<Pair<T, String>>,
    selected: T?,
    onSelect: (T?) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    val selectedLabel = options.firstOrNull { it.first == selected }?.second
    Box(modifier = Modifier.padding(end = 8.dp)) {
        FilterChip(
            selected = selected != null,
            onClick = { open = true },
            label = { Text(if (selectedLabel != null) "$label: $selectedLabel" else label) },
            trailingIcon = { Icon(Icons.Default.ArrowDropDown, contentDescription = null) },
        )
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(
                text = { Text("すべて") },
                onClick = { open = false; onSelect(null) },
            )
            for ((value, text) in options) {
                DropdownMenuItem(
                    text = { Text(text) },
                    onClick = { open = false; onSelect(value) },
                )
            }
        }
    }
}
