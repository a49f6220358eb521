/*
 * Holds an immutable snapshot of update checking and APK download progress; the defaults describe
 * a build with no pending update, since the latest version equals the current one and
 * updateAvailable is false.
 */
package ru.dratelin.vpn.core

/**
 * As a data class, each change yields a new instance through copy(); downloadedApkPath,
 * statusMessage and errorMessage default to null, and the byte counters default to zero.
 */
data class AppUpdateState(
    val currentVersionName: String = "2.12.13",
    val currentVersionCode: Int = 325,
    val isChecking: Boolean = false,
    val updateAvailable: Boolean = false,
    val latestVersionName: String = "2.12.13",
    val latestVersionCode: Int = 325,
    val apkUrl: String = "https://vendor.example/download/vpn/VpnClient-Android.apk",
    val apkSizeFormatted: String = "",
    val expectedSha256: String = "",
    val releaseNotes: List<String> = emptyList(),
    val isDownloading: Boolean = false,
    val downloadProgress: Int = 0,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val downloadedApkPath: String? = null,
    val statusMessage: String? = null,
    val errorMessage: String? = null,
)
