/*
 * Orders active pipe sessions by lastRxMs, smallest first, so a sort puts the sessions that
 * received least recently at the front.
 */
package ru.dratelin.vpn.core

import kotlin.comparisons.compareValues

internal class CullOldestActiveSocketsComparator : Comparator<DualPathBridge.ActivePipeSession> {
  override fun compare(a: DualPathBridge.ActivePipeSession, b: DualPathBridge.ActivePipeSession): Int {
    return compareValues(a.lastRxMs.get(), b.lastRxMs.get())
  }
}
