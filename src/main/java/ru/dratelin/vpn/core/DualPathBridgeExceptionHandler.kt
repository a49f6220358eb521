/*
 * Placed in a coroutine context under the supplied key, the handler gets uncaught exceptions and
 * hands onSmartEvent only the exception's simple class name, with a "DualPathBridge: " prefix.
 * Messages and stack traces are not passed on.
 */
package ru.dratelin.vpn.core

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/** Reports non-cancellation failures of the bridge's coroutines through its event callback. */
class DualPathBridgeExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val bridge: DualPathBridge,
) : CoroutineExceptionHandler, AbstractCoroutineContextElement(key) {
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable,
    ) {
        // Cancellation is normal coroutine shutdown, so it is dropped rather than reported.
        if (exception is kotlinx.coroutines.CancellationException) return
        bridge.onSmartEvent("DualPathBridge: ${exception.javaClass.simpleName}")
    }
}
