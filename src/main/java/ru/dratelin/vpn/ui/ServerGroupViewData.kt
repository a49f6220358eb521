package ru.dratelin.vpn.ui

import ru.dratelin.vpn.core.VlessProfile

/** Данные для отображения группы серверов. */
internal data class ServerGroupViewData(
    val groupName: String,
    val totalCount: Int,
    val aliveCount: Int,
    val bestPingMs: Int?,
    val subUrl: String,
    val isCollapsed: Boolean,
    val activeInGroup: VlessProfile?,
    val sortedServers: List<VlessProfile>,
)
