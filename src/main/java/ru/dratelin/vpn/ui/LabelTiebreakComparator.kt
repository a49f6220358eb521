/*
 * Orders apps by the base comparator and, only on a tie, by lowercased label, so "apple" comes
 * before "Banana".
 */
package ru.dratelin.vpn.ui

internal class LabelTiebreakComparator(
    private val base: Comparator<InstalledAppInfo>,
) : Comparator<InstalledAppInfo> {
    override fun compare(a: InstalledAppInfo, b: InstalledAppInfo): Int {
        return base.compare(a, b).let { primary ->
            if (primary != 0) return@let primary
            compareValuesBy(a, b) { it.label.lowercase() }
        }
    }
}
