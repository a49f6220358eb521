/*
 * Holds an exit IP with optional country, city and provider, and turns the non-blank parts into a
 * one-line location label.
 */
package ru.dratelin.vpn.core

data class ExitIpInfo(
    val ip: String,
    val countryCode: String = "",
    val city: String = "",
    val isp: String = "",
) {
    /**
     * A separator is added only after earlier text and ip is never included, e.g. country "FI",
     * blank city and provider "Net" give "FI • Net"; all blank returns fallback.
     */
    fun formatLocation(fallback: String = "Активный VPN-туннель"): String {
        val head = buildString {
            if (countryCode.isNotBlank()) append(countryCode)
            if (city.isNotBlank()) {
                if (isNotEmpty()) append(", ")
                append(city)
            }
            if (isp.isNotBlank()) {
                if (isNotEmpty()) append(" • ")
                append(isp)
            }
        }
        return head.ifBlank { fallback }
    }
}
