/*
 * Holds the fixed pieces of composable content that the main screen passes into Material 3 slots:
 * the snackbar, button rows, menu item labels and icons, text field hints, and the card shown for
 * an empty server list. Each piece is a val lambda created once when the object initializes. Every
 * call site therefore gets the same instance instead of a new lambda on each recomposition, so
 * Compose sees an unchanged argument by reference. The receiver type picks the slot a lambda fits:
 * RowScope for button content, LazyItemScope for a lazy list item, and no receiver for plain
 * label, icon and placeholder slots. None of the lambdas read state, so what they draw depends
 * only on the color values they reference.
 */
package ru.dratelin.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * As a singleton object, its fields are initialized once on first access and then shared by every
 * screen that uses them.
 */
internal object ComposableSingletonsMainActivity {
    /**
     * Matches the snackbar parameter of a SnackbarHost. The host supplies the current
     * SnackbarData, and this lambda only restyles it, leaving the message, action and dismissal to
     * that data object.
     */
    val snackbar: @Composable (SnackbarData) -> Unit = { data ->
        Snackbar(
            snackbarData = data,
            shape = RoundedCornerShape(12.dp),
            containerColor = CardElevated,
            contentColor = TextPrimary,
            actionColor = EmeraldAccent
        )
    }
    /**
     * Sets its text color explicitly, so the button's content color does not apply. By contrast,
     * deleteButtonLabel sets no color and inherits whatever color the enclosing button provides.
     */
    val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена", color = TextPrimary, fontSize = 13.sp)
    }
    val deleteButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Удалить", fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
    /**
     * Inside a button's RowScope, the icon, spacer and text are laid out left to right. The icon
     * has a null content description because the text beside it already names the action; a
     * description would make screen readers announce it twice.
     */
    val copyKeyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = BlueWifi
        )
        Spacer(Modifier.width(5.dp))
        Text("Ключ", color = TextPrimary, fontSize = 12.sp)
    }
    /**
     * Sets no tint and no text color, so both the icon and the text take the content color of the
     * host button. The caller can change the look by changing the button colors alone.
     */
    val connectButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.PowerSettingsNew, contentDescription = null, modifier = Modifier.size(17.dp))
        Spacer(Modifier.width(6.dp))
        Text("Подключиться", fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
    /**
     * 12.5.sp is a valid fractional size. Several labels below share it, which keeps the button
     * rows visually consistent.
     */
    val updatePoolButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Bolt,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = BlueWifi
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = "Обновить пул сокетов",
            color = TextPrimary,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    /**
     * maxLines = 1 keeps the label on one line when the button is narrow. Extra characters are cut
     * off instead of wrapping, so a longer label loses text rather than making the button taller.
     */
    val pasteFromBufferButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.ContentPaste,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = BlueWifi
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = "Из буфера",
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
    /**
     * Uses a 4dp spacer and a 17dp icon with the accent tint. The text has no color, so it
     * inherits the host button's color, just like the buffer label above.
     */
    val pasteFromLinkButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Add,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            tint = EmeraldAccent
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = "По ссылке",
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
    /**
     * Meant for an item block of a lazy list, so it appears only when the caller adds it for an
     * empty list. The modifier order matters. Clip comes before background so the fill gets
     * rounded corners. The border reuses the same 14dp shape so its outline lines up with the
     * clip. Padding comes last so the 16dp inset falls inside the border.
     */
    val emptyServerListItem: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(CardDark)
                .border(1.dp, CardBorder, RoundedCornerShape(14.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Список серверов пуст",
                color = TextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The two button names quoted here must match the texts in
            // pasteFromBufferButtonContent and pasteFromLinkButtonContent. If either button label
            // changes, this hint must be updated too.
            Text(
                text = "Нажмите «Из буфера» или «По ссылке» выше, чтобы добавить " +
                    "свой ключ vless:// или HTTPS-подписку.",
                color = TextMuted,
                fontSize = 12.5.sp
            )
        }
    }
    /**
     * The lambdas with no receiver from here on fit slots such as the text and leading icon of a
     * menu item. Labels and icons are kept as separate pieces so the caller decides where each one
     * goes.
     */
    val copyKeyLabel: @Composable () -> Unit = {
        Text("Скопировать ключ", color = TextPrimary, fontSize = 13.sp)
    }
    val copyIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = BlueWifi
        )
    }
    val detailsLabel: @Composable () -> Unit = {
        Text("Подробности", color = TextPrimary, fontSize = 13.sp)
    }
    val infoIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Info,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = TextMuted
        )
    }
    /**
     * Both this label and deleteIcon use the danger color, so the destructive entry stands apart
     * from the copy and details entries.
     */
    val deleteLabel: @Composable () -> Unit = {
        Text("Удалить", color = RedDanger, fontSize = 13.sp)
    }
    val deleteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.DeleteOutline,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            tint = RedDanger
        )
    }
    /**
     * Used as a text field placeholder, so it disappears once the field has input. It only hints
     * at the accepted prefixes and does not validate anything.
     */
    val vlessHintText: @Composable () -> Unit = {
        Text("vless://… или https://…", color = TextMuted, fontSize = 12.5.sp)
    }
    val pasteFromExchangeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.ContentPaste,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = BlueWifi
        )
        Spacer(Modifier.width(6.dp))
        Text("Вставить из буфера обмена", color = TextPrimary, fontSize = 12.5.sp)
    }
    /**
     * Has the same text as cancelButtonLabel but in the muted color, and cancelTextMuted repeats
     * it at 12.5sp. The three are separate instances, so editing one leaves the others unchanged.
     */
    val cancelLabelMuted: @Composable RowScope.() -> Unit = {
        Text("Отмена", color = TextMuted, fontSize = 13.sp)
    }
    val copyPacLabel: @Composable RowScope.() -> Unit = {
        Text("Копир. PAC", color = TextPrimary, fontSize = 12.sp)
    }
    val copyProxyLabel: @Composable RowScope.() -> Unit = {
        Text("Копир. прокси", color = TextPrimary, fontSize = 12.sp)
    }
    /**
     * A sample list shown as a placeholder. The entries are separated by commas, and the last one
     * uses a domain: prefix instead of a plain host name.
     */
    val domainsHint: @Composable () -> Unit = {
        Text(
            text = "gosuslugi.ru, sberbank.ru, tbank.ru, domain:ru",
            color = TextMuted,
            fontSize = 12.sp
        )
    }
    val searchPlaceholder: @Composable () -> Unit = {
        Text("Поиск приложения…", color = TextMuted, fontSize = 12.sp)
    }
    /**
     * Text only, with the accent color and no icon; the leading plus sign is part of the string
     * itself.
     */
    val addBanksButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "+ Банки и сервисы РФ",
            color = EmeraldAccent,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    val resetLabel: @Composable RowScope.() -> Unit = {
        Text("Сброс", color = RedDanger, fontSize = 11.5.sp)
    }
    val cancelTextMuted: @Composable RowScope.() -> Unit = {
        Text("Отмена", color = TextMuted, fontSize = 12.5.sp)
    }
    /**
     * Bold with no color, so it inherits the host button's content color, as do
     * continueWithEmailLabel and syncLabel.
     */
    val loginWithGoogleLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Войти через Google", fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
    }
    val loginWithEmailLabel: @Composable RowScope.() -> Unit = {
        Text("По Email", color = TextPrimary, fontSize = 12.5.sp)
    }
    /**
     * The sample address appears only as placeholder text and is never used as a default value.
     */
    val emailHint: @Composable () -> Unit = {
        Text("Email (user@gmail.com)", color = TextMuted, fontSize = 12.sp)
    }
    val nameHint: @Composable () -> Unit = {
        Text("Имя (необязательно)", color = TextMuted, fontSize = 12.sp)
    }
    val continueWithEmailLabel: @Composable RowScope.() -> Unit = {
        Text("Продолжить с Email", fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
    }
    val syncLabel: @Composable RowScope.() -> Unit = {
        Text("Синхронизировать", fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
    }
    val exitLabel: @Composable RowScope.() -> Unit = {
        Text("Выйти", color = RedDanger, fontSize = 12.5.sp)
    }
    val alwaysOnLabel: @Composable RowScope.() -> Unit = {
        Text("Always-on VPN", color = BlueWifi, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
    val removeLimitLabel: @Composable RowScope.() -> Unit = {
        Text("Снять огранич.", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
    /**
     * The check mark is part of the string, so it takes the same size and color as the rest of the
     * text.
     */
    val batteryOkLabel: @Composable RowScope.() -> Unit = {
        Text("Батарея ✓", color = EmeraldAccent, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
    val copyDiagnosticLogLabel: @Composable RowScope.() -> Unit = {
        Text("Скопировать диагностический лог", color = AmberWarn, fontSize = 12.sp)
    }

    /**
     * Each getter returns the matching field, so repeated calls always give the identical lambda
     * instance. Callers can read either the property or the function.
     */
    fun `getLambda$1531515272$app`() = snackbar

    fun `getLambda$1421264905$app`() = cancelButtonLabel

    fun `getLambda$673998855$app`() = deleteButtonLabel

    fun `getLambda$_1367138103$app`() = copyKeyButtonContent

    fun `getLambda$20094237$app`() = connectButtonContent

    fun `getLambda$_118571683$app`() = updatePoolButtonContent

    fun `getLambda$830314579$app`() = pasteFromBufferButtonContent

    fun `getLambda$_1346685508$app`() = pasteFromLinkButtonContent

    fun `getLambda$_832430637$app`() = emptyServerListItem

    fun `getLambda$_466457763$app`() = copyKeyLabel

    fun `getLambda$_967314144$app`() = copyIcon

    fun `getLambda$503144862$app`() = detailsLabel

    fun `getLambda$2288481$app`() = infoIcon

    fun `getLambda$_940959871$app`() = deleteLabel

    fun `getLambda$1150758468$app`() = deleteIcon

    fun `getLambda$_1752583801$app`() = vlessHintText

    fun `getLambda$1278736750$app`() = pasteFromExchangeButtonContent

    fun `getLambda$1185776906$app`() = cancelLabelMuted

    fun `getLambda$1195311294$app`() = copyPacLabel

    fun `getLambda$1019057831$app`() = copyProxyLabel

    fun `getLambda$_1190164374$app`() = domainsHint

    fun `getLambda$_208780669$app`() = searchPlaceholder

    fun `getLambda$1420161990$app`() = addBanksButtonContent

    fun `getLambda$_1891501493$app`() = resetLabel

    fun `getLambda$1578481839$app`() = cancelTextMuted

    fun `getLambda$_1029224295$app`() = loginWithGoogleLabel

    fun `getLambda$858288343$app`() = loginWithEmailLabel

    fun `getLambda$1549779910$app`() = emailHint

    fun `getLambda$1782454831$app`() = nameHint

    fun `getLambda$_178517777$app`() = continueWithEmailLabel

    fun `getLambda$_965942352$app`() = syncLabel

    fun `getLambda$_1325989010$app`() = exitLabel

    fun `getLambda$979624339$app`() = alwaysOnLabel

    fun `getLambda$442576282$app`() = removeLimitLabel

    fun `getLambda$62420591$app`() = batteryOkLabel

    /**
     * Like every getter above, it only returns a field that is already initialized, so calling it
     * during composition allocates nothing.
     */
    fun `getLambda$1674126208$app`() = copyDiagnosticLogLabel
}
