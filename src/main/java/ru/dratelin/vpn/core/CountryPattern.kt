/*
 * Groups a country's code, Russian label, flag and matching lists; displayChip joins code and
 * label.
 */
package ru.dratelin.vpn.core

data class CountryPattern(
    val code: String,
    val labelRu: String,
    val flagEmoji: String,
    val keywords: List<String>,
    val tokenCodes: List<String>,
) {
    val displayChip: String
        get() = "$code • $labelRu"
}
