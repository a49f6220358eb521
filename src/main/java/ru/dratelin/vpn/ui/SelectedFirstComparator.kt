/*
 * Puts apps in initialSelected before the rest by comparing b against a, since false sorts below
 * true; two selected apps tie.
 */
package ru.dratelin.vpn.ui

internal class SelectedFirstComparator(
    private val initialSelected: Set<String>,
) : Comparator<InstalledAppInfo> {
    override fun compare(a: InstalledAppInfo, b: InstalledAppInfo): Int {
        // Помеченные пользователем выше
        return compareValuesBy(
            b,
            a,
            { initialSelected.contains(it.packageName) },
        )
    }
}
