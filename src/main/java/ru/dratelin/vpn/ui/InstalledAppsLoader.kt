/*
 * Builds the list of apps offered for selection from the package manager, leaving out this app's
 * own package. Each app that is kept becomes an InstalledAppInfo, which uses the package name as
 * its label if reading the label throws. The list puts initially selected apps first, then user
 * apps, then sorts by label ignoring case, so a selected system app sits above an unselected user
 * app.
 */
package ru.dratelin.vpn.ui

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

internal class InstalledAppsLoader(
    private val context: Context,
    private val initialSelected: Set<String>,
) {
    suspend fun load(): List<InstalledAppInfo> {
        val pm = context.packageManager
        return pm.getInstalledApplications(PackageManager.GET_META_DATA)
            .asSequence()
            .filter { app -> app.packageName != context.packageName }
            .filter { app ->
                // Base criterion (user/system):
                // - FLAG_SYSTEM == 0 => installed by user ("User apps")
                val isSystemApp = (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                val isUpdatedSystemApp = (app.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                // An updated system app counts as a user app; any other system app stays only if
                // it has a launch intent or was already selected, so an earlier selection is never
                // hidden.
                val isUserApp = !isSystemApp || isUpdatedSystemApp

                isUserApp ||
                    pm.getLaunchIntentForPackage(app.packageName) != null ||
                    app.packageName in initialSelected
            }
            .map { app ->
                val label = runCatching { pm.getApplicationLabel(app).toString() }.getOrElse { app.packageName }
                val isSystemApp = (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                val isUpdatedSystemApp = (app.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                InstalledAppInfo(
                    packageName = app.packageName,
                    label = label,
                    isUserApp = !isSystemApp || isUpdatedSystemApp,
                )
            }
            .sortedWith(
                UserAppFirstComparator(
                    SelectedFirstComparator(initialSelected),
                ).let { base ->
                    LabelTiebreakComparator(base)
                }
            )
            .toList()
    }
}
