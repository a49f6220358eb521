package ru.dratelin.vpn.core

import kotlin.comparisons.compareValues

class CullOldestActiveSocketsComparator<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    val x = a as DualPathBridge.ActivePipeSession
    val y = b as DualPathBridge.ActivePipeSession
    // Ascending by last receive time, so the longest-idle session sorts first.
    return compareValues(x.lastRxMs.get(), y.lastRxMs.get())
  }
}
