/*
 * Orders pairs by their Int first value, largest first, so (5,x) precedes (2,y); second values are
 * ignored.
 */
package ru.dratelin.vpn.core

class PairFirstDescendingComparator<T> : Comparator<Pair<Int, T>> {
    override fun compare(a: Pair<Int, T>, b: Pair<Int, T>): Int = compareValues(b.first, a.first)
}
