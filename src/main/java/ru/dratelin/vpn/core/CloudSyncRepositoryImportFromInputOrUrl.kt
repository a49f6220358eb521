package ru.dratelin.vpn.core

import android.net.Uri

suspend fun CloudSyncRepository.importFromInputOrUrl(
    rawInput: String,
    customName: String?
): ProfileImportResult {
    val content = rawInput.trim()
    if (content.isBlank()) {
        return ProfileImportResult(0, null, "Введите или вставьте ссылку vless:// или https://")
    }

    val isLikelySubscriptionUrl = VlessConfigBuilder.isHttpSubscriptionUrl(content)

    // Сначала пробуем обычный разбор текста (vless://, Base64, JSON)
    val directProfiles = VlessConfigBuilder.parseManyFromAnyText(content, customName)
    if (isLikelySubscriptionUrl && directProfiles.isEmpty()) {
        val urlInput = content.lines().firstOrNull { line ->
            val trimmed = line.trim()
            trimmed.startsWith("https://", ignoreCase = true) || trimmed.startsWith("http://", ignoreCase = true)
        }?.trim() ?: content

        val inlineName = runCatching {
            Uri.parse(urlInput).fragment?.takeIf { it.isNotBlank() }
        }.getOrNull() ?: customName

        val fetched = fetchSubscriptionBody(urlInput)
            ?: return ProfileImportResult(0, null, "Не удалось загрузить конфигурацию по https:// ссылке")
        val (body, profileTitle) = fetched
        val subLabel = runCatching {
            Uri.parse(urlInput).host?.removePrefix("www.")?.takeIf { it.isNotBlank() }?.let { host -> "Подписка • $host" }
        }.getOrNull()
        val subName = when {
            !customName.isNullOrBlank() -> customName
            else -> profileTitle ?: inlineName ?: subLabel ?: "Подписка HTTPS"
        }
        val subscriptionProfiles = VlessConfigBuilder.parseManyFromAnyText(body, subName, null, urlInput)
        if (subscriptionProfiles.isEmpty()) {
            return ProfileImportResult(0, null, "Ссылка https:// открыта, но внутри не найдено VLESS-конфигураций")
        }
        val added = addOrUpdateProfiles(subscriptionProfiles)
        runCatching { pingAllProfiles(subName) }
        val summary = if (added.size == 1) {
            "Добавлен по https://: ${added.first().name}"
        } else {
            "Подписка «$subName»: ${added.size} серверов"
        }
        return ProfileImportResult(
            importedCount = added.size,
            importedProfile = added.firstOrNull(),
            message = summary
        )
    }

    if (directProfiles.isEmpty()) {
        // HTTPS без распарсенных профилей уже обработан выше; здесь — неизвестный формат ввода.
        return ProfileImportResult(0, null, "Не распознан формат ссылки (поддерживаются vless://, https://, Base64 и JSON)")
    }

    val saved = addOrUpdateProfiles(directProfiles)
    runCatching { pingAllProfiles() }

    return ProfileImportResult(
        importedCount = saved.size,
        importedProfile = saved.firstOrNull(),
        message = if (saved.size == 1) {
            "Профиль добавлен: ${saved.first().name}"
        } else {
            "Импортировано профилей: ${saved.size} (${saved.first().name})"
        }
    )
}
