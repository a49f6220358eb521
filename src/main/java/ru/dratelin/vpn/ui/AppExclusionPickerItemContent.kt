/*
 * Renders one row of an app-exclusion picker: the app's label and package name, plus a checkbox,
 * for the entry at index. The selection lives in the caller's MutableState set of package names.
 * Both a tap on the row and the checkbox replace that set with a new one that adds or removes this
 * package. Every row reading the same state then recomposes with the new membership.
 */
package ru.dratelin.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun AppExclusionPickerItemContent(
    items: List<InstalledAppInfo>,
    index: Int,
    selectedPackages: MutableState<Set<String>>,
) {
    // The caller must pass an index within items, or this access throws.
    val app: InstalledAppInfo = items[index]
    val isChecked = selectedPackages.value.contains(app.packageName)

    // Tapping the row flips the current selection state of this package.
    val onClick = remember(isChecked, app) {
        {
            // The lambda captures isChecked, which is why the remember above uses it as a key.
            // After a toggle, a fresh lambda is built, so the next tap goes the other way instead
            // of repeating a stale add or remove.
            selectedPackages.value = if (isChecked) {
                selectedPackages.value - app.packageName
            } else {
                selectedPackages.value + app.packageName
            }
        }
    }
    // The checkbox supplies the new value as its argument, so this lambda does not read isChecked
    // and only needs app as a key. For example, if the set is {a} and p's box is ticked, checked
    // is true and the set becomes {a, p}. Adding a package already present leaves the set as it
    // was.
    val onCheckedChange = remember(app) {
        { checked: Boolean ->
            selectedPackages.value = if (checked) {
                selectedPackages.value + app.packageName
            } else {
                selectedPackages.value - app.packageName
            }
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(color = (if (isChecked) EmeraldAccent.copy(alpha = 0.12f) else CardDark))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column the remaining width, so the checkbox keeps its size and
        // long labels are cut to one ellipsized line.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = app.label,
                color = if (isChecked) EmeraldAccent else TextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = app.packageName,
                color = TextMuted,
                fontSize = 10.5.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Checkbox(
            checked = isChecked,
            onCheckedChange = onCheckedChange,
            colors = CheckboxDefaults.colors(
                checkedColor = EmeraldAccent,
                uncheckedColor = TextMuted,
                checkmarkColor = Color(0xFF04130D),
            ),
        )
    }
}
