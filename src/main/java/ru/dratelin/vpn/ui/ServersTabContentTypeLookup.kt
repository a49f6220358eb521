/*
 * Turns a list index into a content type by applying the function to items[index], and an index
 * outside the list throws.
 */
package ru.dratelin.vpn.ui

import ru.dratelin.vpn.core.VlessProfile

private class ServersTabContentTypeLookup(
    private val contentType: (VlessProfile) -> Any?,
    private val items: List<VlessProfile>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
