/*
 * Draws one server profile as a card and turns taps into the caller's callbacks. The only state it
 * keeps is whether the overflow menu is open. Selection, favourite status and connection stage all
 * come in as parameters, so the card shows what the caller decides, and each tap simply invokes
 * the matching lambda. The ping text and its colour use the same isAlive-then-isTimeout checks, so
 * the label and colour always agree.
 */
package ru.dratelin.vpn.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dratelin.vpn.core.VlessProfile
import ru.dratelin.vpn.core.VpnConnectionStage

/** One server: tap selects, the star marks a favourite, the menu holds details, copy and delete. */
@Composable
fun ServerProfileRow(
    profile: VlessProfile,
    isSelected: Boolean,
    isFavorite: Boolean,
    telemetryStage: VpnConnectionStage,
    onSelect: () -> Unit,
    onConnect: () -> Unit,
    onToggleFavorite: () -> Unit,
    onInspect: () -> Unit,
    onCopyUri: () -> Unit,
    onDelete: () -> Unit,
) {
    // Held only for this row and lost when the row leaves composition; each menu entry resets it
    // through close, so the menu hides before its action runs.
    var menuOpen by remember { mutableStateOf(false) }
    // isAlive is checked before isTimeout, so a profile with both flags set shows as alive; with
    // neither set it gets the muted colour.
    val pingColor = when {
        profile.isAlive -> EmeraldAccent
        profile.isTimeout -> RedDanger
        else -> TextMuted
    }
    // Both the border and the container colour switch on isSelected; tapping anywhere on the card
    // that is not an inner button calls onSelect.
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)
            .border(1.dp, if (isSelected) EmeraldAccent else CardBorder, RoundedCornerShape(12.dp))
            .clickable(onClick = onSelect),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = if (isSelected) CardElevated else CardDark),
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives this column whatever width the ping text and the two icon
                // buttons leave, which is what lets a long name be cut off with an ellipsis.
                Column(Modifier.weight(1f)) {
                    // trim drops the separating space when the flag or the name is blank.
                    Text(
                        text = "${profile.countryFlag} ${profile.name}".trim(),
                        color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    Text("${profile.address}:${profile.port}", color = TextMuted, fontSize = 11.sp, maxLines = 1)
                }
                // The three cases mirror pingColor: milliseconds when alive, a timeout label when
                // timed out, and a dash otherwise.
                Text(
                    text = when {
                        profile.isAlive -> "${profile.pingMs} мс"
                        profile.isTimeout -> "таймаут"
                        else -> "—"
                    },
                    color = pingColor, fontSize = 12.sp,
                )
                // Only calls back; the star changes once the caller passes a new isFavorite.
                IconButton(onClick = onToggleFavorite) {
                    Icon(
                        if (isFavorite) Icons.Rounded.Star else Icons.Rounded.StarBorder,
                        contentDescription = if (isFavorite) "Убрать из избранного" else "В избранное",
                        tint = if (isFavorite) AmberWarn else TextMuted,
                    )
                }
                // The Box anchors the DropdownMenu to the overflow button so the menu opens next
                // to it.
                Box {
                    IconButton(onClick = { menuOpen = true }) {
                        Icon(Icons.Rounded.MoreVert, contentDescription = "Действия", tint = TextMuted)
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // Wraps a callback so the menu closes first and the action runs after; all
                        // three entries below use it.
                        fun close(action: () -> Unit): () -> Unit = {
                            menuOpen = false
                            action()
                        }
                        DropdownMenuItem(
                            text = ComposableSingletonsMainActivity.detailsLabel,
                            leadingIcon = ComposableSingletonsMainActivity.infoIcon,
                            onClick = close(onInspect),
                        )
                        DropdownMenuItem(
                            text = ComposableSingletonsMainActivity.copyKeyLabel,
                            leadingIcon = ComposableSingletonsMainActivity.copyIcon,
                            onClick = close(onCopyUri),
                        )
                        DropdownMenuItem(
                            text = ComposableSingletonsMainActivity.deleteLabel,
                            leadingIcon = ComposableSingletonsMainActivity.deleteIcon,
                            onClick = close(onDelete),
                        )
                    }
                }
            }
            // The connect button appears only on the selected row and only while the stage is
            // DISCONNECTED, so in any other stage onConnect cannot be triggered from here.
            if (isSelected && telemetryStage == VpnConnectionStage.DISCONNECTED) {
                Button(
                    onClick = onConnect,
                    colors = ButtonDefaults.buttonColors(containerColor = EmeraldAccent, contentColor = Color(0xFF04130D)),
                    content = ComposableSingletonsMainActivity.connectButtonContent,
                )
            }
        }
    }
}
