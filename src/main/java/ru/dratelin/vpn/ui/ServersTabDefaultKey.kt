package ru.dratelin.vpn.ui

// Yields no value for any item.
private object ServersTabDefaultKey : (Any?) -> Nothing? {
    /**
     * The argument is ignored; the Nothing? return type permits only null.
     */
    override fun invoke(item: Any?): Nothing? =
        null
}
