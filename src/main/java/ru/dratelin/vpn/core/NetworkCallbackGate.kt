package ru.dratelin.vpn.core

/**
 * Session-gated table of the currently-active network per [RadioChannelType]
 * channel.
 *
 * Callbacks carry the session they were registered for; once a new session
 * starts or the current one is invalidated, callbacks from older sessions
 * are ignored, so a stale callback can neither resurrect a stopped session
 * nor clear a network that is no longer the one tracked for its channel.
 */
class NetworkCallbackGate<T : Any> {
    private var sessionId: Long = 0
    private val activeNetworks = mutableMapOf<RadioChannelType, T>()

    /** Begin a new session. All callbacks from prior sessions are ignored afterwards. */
    fun startNewSession(): Long = synchronized(this) {
        // Bumping the id is what makes callbacks still holding the previous id fail their session
        // check.
        sessionId += 1
        activeNetworks.clear()
        sessionId
    }

    /** Invalidate the current session without starting a new one (teardown). */
    fun invalidate() = synchronized(this) {
        // Same bump as startNewSession, but the new id is not returned, so no caller can hold a
        // matching session.
        sessionId += 1
        activeNetworks.clear()
    }

    fun onAvailable(channel: RadioChannelType, network: T, expectedSession: Long): Boolean =
        synchronized(this) {
            if (expectedSession != sessionId) return@synchronized false
            activeNetworks[channel] = network
            true
        }

    fun onLost(channel: RadioChannelType, network: T, expectedSession: Long): Boolean =
        synchronized(this) {
            if (expectedSession != sessionId) return@synchronized false
            // A late loss of a network already replaced on this channel must not remove the newer
            // entry.
            if (activeNetworks[channel] != network) return@synchronized false
            activeNetworks.remove(channel)
            true
        }

    fun owns(channel: RadioChannelType, network: T, expectedSession: Long): Boolean =
        synchronized(this) {
            // True only when the session is current and this exact network is still tracked for
            // the channel.
            expectedSession == sessionId && activeNetworks[channel] == network
        }

    fun isCurrent(expectedSession: Long): Boolean =
        synchronized(this) { expectedSession == sessionId }

    fun currentSession(): Long = synchronized(this) { sessionId }
}
