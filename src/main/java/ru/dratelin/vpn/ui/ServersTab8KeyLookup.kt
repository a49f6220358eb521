package ru.dratelin.vpn.ui

import ru.dratelin.vpn.core.VlessProfile

/**
 * Resolves a list position to the caller's key; an out-of-range index throws.
 */
private class ServersTab8KeyLookup(
    private val key: (VlessProfile) -> Any,
    private val items: List<VlessProfile>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
