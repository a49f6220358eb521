/*
 * Holds a host string and port; as a data class, equality and hashing cover both fields.
 */
package ru.dratelin.vpn.core

data class EndpointKey(
    val hostLower: String,
    val port: Int
)
