/*
 * Holds a country code, its flag text and a count.
 */
package ru.dratelin.vpn.ui

internal data class CountryChipInfo(
    val code: String,
    val flag: String,
    val count: Int,
)
