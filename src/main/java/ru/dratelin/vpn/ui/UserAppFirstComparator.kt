/*
 * Applies the base comparator first and, only on a tie, puts user apps before non-user apps by
 * comparing b against a.
 */
package ru.dratelin.vpn.ui

internal class UserAppFirstComparator(
    private val base: Comparator<InstalledAppInfo>,
) : Comparator<InstalledAppInfo> {
    override fun compare(a: InstalledAppInfo, b: InstalledAppInfo): Int {
        return base.compare(a, b).let { primary ->
            if (primary != 0) return@let primary
            compareValuesBy(b, a, { it.isUserApp })
        }
    }
}
