/*
 * Defines three stream modes, each with a stream count, title and subtitle.
 */
package ru.dratelin.vpn.core

enum class StreamMode(val streams: Int, val title: String, val subtitle: String) {
    ECO(2, "Eco • 2 потока", "Экономия батареи"),
    TURBO(4, "Turbo • 4 потока", "Оптимальный баланс"),
    MAX(8, "Max • 8 потоков", "Максимальная скорость"),
    ;

    companion object {
        /**
         * Matches names case-insensitively, so "max" gives MAX; null or unknown names give TURBO.
         */
        fun fromName(name: String?): StreamMode =
            entries.find { it.name.equals(name, ignoreCase = true) } ?: TURBO
    }
}
