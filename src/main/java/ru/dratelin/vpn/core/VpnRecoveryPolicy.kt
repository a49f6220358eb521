/*
 * Runs a VPN recovery state machine that decides which repair action to run next and when. All
 * mutable state is one immutable Machine value, replaced whole under the object lock. The caller
 * calls start(), polls markActionAttempted with the current session id until it gets an Attempt,
 * runs that action and reports back through markActionResult. L7 health reports then either
 * escalate to the next action through onL7Failure or settle into CONNECTED through onL7Success.
 * Both start and stop bump the session id, so Attempts and reports from an earlier session are
 * ignored.
 */
package ru.dratelin.vpn.core

/**
 * Recovery state machine for VPN runtime orchestration.
 *
 * Timing model:
 * - All delays are tracked as absolute deadlines based on provided monotonic clock.
 * - Backoff doubles on each rescheduled action, capped at maxBackoffMs.
 */
class VpnRecoveryPolicy(
    private val clock: MonotonicClock,
    private val initialBackoffMs: Long = DEFAULT_INITIAL_BACKOFF_MS,
    private val maxBackoffMs: Long = DEFAULT_MAX_BACKOFF_MS
) {
    enum class State {
        STOPPED,
        RECOVERING,
        CONNECTED
    }

    enum class Action {
        INITIAL_START,
        SOFT_RESET,
        CORE_RESTART,
        FULL_REBUILD
    }

    /**
     * delayMs is the time left until nextDeadlineMs, floored at zero; it and the other pending
     * fields are null when nothing is scheduled.
     */
    data class Snapshot(
        val state: State,
        val sessionId: Long,
        val nextAction: Action?,
        val nextDeadlineMs: Long?,
        val delayMs: Long?,
        val inFlight: Attempt?,
        val lastAttemptedAction: Action?,
        val lastCompletedAction: Action?,
        val backoffMs: Long
    )

    /**
     * markActionResult compares whole Attempts by data-class equality, so attemptId tells apart
     * repeated attempts of the same action within one session.
     */
    data class Attempt(
        val sessionId: Long,
        val attemptId: Long,
        val action: Action
    )

    private data class PendingAction(
        val action: Action,
        val deadlineMs: Long
    )

    /**
     * The default values describe the stopped state; nextAttemptId only grows within a session.
     */
    private data class Machine(
        val state: State = State.STOPPED,
        val sessionId: Long = 0L,
        val pending: PendingAction? = null,
        val inFlight: Attempt? = null,
        val lastAttemptedAction: Action? = null,
        val lastCompletedAction: Action? = null,
        val backoffMs: Long = 0L,
        val nextAttemptId: Long = 1L
    )

    fun interface MonotonicClock {
        fun nowMs(): Long
    }

    /**
     * Stays null until the first clock read, then holds the largest time seen so far.
     */
    private var clockHighWaterMs: Long? = null

    init {
        require(initialBackoffMs > 0L) { "initialBackoffMs must be positive" }
        require(maxBackoffMs >= initialBackoffMs) {
            "maxBackoffMs must be greater than or equal to initialBackoffMs"
        }
    }

    private var machine: Machine = Machine()

    @Synchronized
    fun start(): Snapshot {
        val now = readNowMs()
        // Calling start again while running changes nothing and just reports the current state.
        if (machine.state != State.STOPPED) {
            return snapshotAt(now)
        }

        // A fresh Machine clears backoff and history and restarts attempt ids at 1; the new
        // session id still keeps old Attempts from matching. INITIAL_START is due at once.
        machine = Machine(
            state = State.RECOVERING,
            sessionId = machine.sessionId + 1L,
            pending = PendingAction(action = Action.INITIAL_START, deadlineMs = now)
        )
        return snapshotAt(now)
    }

    @Synchronized
    fun stop(): Snapshot {
        val now = readNowMs()
        if (machine.state != State.STOPPED) {
            // Bumping the session id on stop invalidates any in-flight Attempt and late L7 reports
            // from the old session.
            machine = Machine(sessionId = machine.sessionId + 1L)
        }
        return snapshotAt(now)
    }

    @Synchronized
    fun snapshot(): Snapshot = snapshotAt(readNowMs())

    /**
     * Marks a scheduled action as attempted only if it is due for execution.
     * Returns null for stale/not-yet-due requests.
     */
    @Synchronized
    fun markActionAttempted(sessionId: Long): Attempt? {
        val now = readNowMs()
        val current = machine
        val pending = current.pending
        // Only one attempt may be in flight at a time. Returning null for a not-yet-due action
        // lets the caller poll again after the snapshot's delayMs.
        if (
            current.state != State.RECOVERING ||
            current.sessionId != sessionId ||
            current.inFlight != null ||
            pending == null ||
            now < pending.deadlineMs
        ) {
            return null
        }

        val attempt = Attempt(
            sessionId = sessionId,
            attemptId = current.nextAttemptId,
            action = pending.action
        )

        machine = current.copy(
            pending = null,
            inFlight = attempt,
            lastAttemptedAction = pending.action,
            nextAttemptId = current.nextAttemptId + 1L
        )

        return attempt
    }

    /**
     * Records the result of an attempted action; failed initial starts and
     * full rebuilds are rescheduled with backoff.
     */
    @Synchronized
    fun markActionResult(attempt: Attempt, succeeded: Boolean): Snapshot {
        val now = readNowMs()
        val current = machine
        if (
            current.state != State.RECOVERING ||
            current.sessionId != attempt.sessionId ||
            current.inFlight != attempt
        ) {
            return snapshotAt(now)
        }

        var next = current.copy(
            pending = null,
            inFlight = null,
            lastCompletedAction = attempt.action
        )
        // A failed SOFT_RESET or CORE_RESTART is not retried here. The machine stays RECOVERING
        // with nothing pending until the next onL7Failure escalates it.
        if (!succeeded && (attempt.action == Action.INITIAL_START || attempt.action == Action.FULL_REBUILD)) {
            next = schedule(next, attempt.action, now)
        }

        machine = next
        return snapshotAt(now)
    }

    /**
     * Escalates recovery after an L7 failure, based on the last completed action.
     */
    @Synchronized
    fun onL7Failure(sessionId: Long): Snapshot {
        val now = readNowMs()
        val current = machine
        if (current.state == State.STOPPED || current.sessionId != sessionId) {
            return snapshotAt(now)
        }
        // While an action is pending or running, further failure reports are dropped, so a burst
        // of failures cannot skip escalation levels.
        if (current.pending != null || current.inFlight != null) {
            return snapshotAt(now)
        }

        // The ladder is SOFT_RESET, then CORE_RESTART, then FULL_REBUILD, then back to SOFT_RESET.
        // For example, a failure after a completed CORE_RESTART schedules FULL_REBUILD.
        val nextAction = when (current.lastCompletedAction) {
            null, Action.INITIAL_START, Action.FULL_REBUILD -> Action.SOFT_RESET
            Action.SOFT_RESET -> Action.CORE_RESTART
            Action.CORE_RESTART -> Action.FULL_REBUILD
        }

        machine = schedule(current.copy(state = State.RECOVERING), nextAction, now)
        return snapshotAt(now)
    }

    @Synchronized
    fun onL7Success(sessionId: Long): Snapshot {
        val now = readNowMs()
        val current = machine
        if (current.state == State.STOPPED || current.sessionId != sessionId) {
            return snapshotAt(now)
        }

        // Clearing history and backoff means the next failure starts again at SOFT_RESET with the
        // initial backoff.
        machine = current.copy(
            state = State.CONNECTED,
            pending = null,
            inFlight = null,
            lastAttemptedAction = null,
            lastCompletedAction = null,
            backoffMs = 0L
        )

        return snapshotAt(now)
    }

    private fun schedule(current: Machine, action: Action, nowMs: Long): Machine {
        // Every scheduled action raises the backoff. With the defaults the delays run 1000, 2000,
        // 4000, and so on up to 32000, then 60000.
        val nextBackoff = increasedBackoff(current.backoffMs)
        return current.copy(
            state = State.RECOVERING,
            pending = PendingAction(
                action = action,
                deadlineMs = deadlineAfter(nowMs, nextBackoff)
            ),
            inFlight = null,
            backoffMs = nextBackoff
        )
    }

    private fun increasedBackoff(currentMs: Long): Long {
        if (currentMs <= 0L) return initialBackoffMs
        // This checks whether doubling would pass the cap without multiplying, so the product
        // cannot overflow. For example, 32000 with a cap of 60000 gives 60000 - 32000 = 28000 <
        // 32000, so the result is 60000.
        if (maxBackoffMs - currentMs < currentMs) return maxBackoffMs
        return (currentMs * 2L).coerceAtMost(maxBackoffMs)
    }

    // Never lets the observed time go backwards.
    private fun readNowMs(): Long {
        val observedNowMs = clock.nowMs()
        val high = clockHighWaterMs
        // A clock reading lower than the high-water mark is replaced by it. For example, readings
        // 500 then 400 both yield 500.
        val effectiveNowMs = if (high == null || observedNowMs > high) {
            observedNowMs
        } else {
            high
        }
        clockHighWaterMs = effectiveNowMs
        return effectiveNowMs
    }

    private fun snapshotAt(nowMs: Long): Snapshot {
        val current = machine
        val pending = current.pending
        return Snapshot(
            state = current.state,
            sessionId = current.sessionId,
            nextAction = pending?.action,
            nextDeadlineMs = pending?.deadlineMs,
            delayMs = pending?.let { remainingMs(deadlineMs = it.deadlineMs, nowMs = nowMs) },
            inFlight = current.inFlight,
            lastAttemptedAction = current.lastAttemptedAction,
            lastCompletedAction = current.lastCompletedAction,
            backoffMs = current.backoffMs
        )
    }

    private fun deadlineAfter(nowMs: Long, delayMs: Long): Long {
        // Saturates at Long.MAX_VALUE instead of wrapping to a negative deadline.
        return if (nowMs > Long.MAX_VALUE - delayMs) Long.MAX_VALUE else nowMs + delayMs
    }

    private fun remainingMs(deadlineMs: Long, nowMs: Long): Long {
        if (deadlineMs <= nowMs) return 0L

        val remaining = deadlineMs - nowMs
        // The subtraction can overflow to a negative value only when the deadline is huge and now
        // is very negative; that case is reported as Long.MAX_VALUE.
        return if (remaining < 0L) Long.MAX_VALUE else remaining
    }

    companion object {
        /**
         * The defaults pass the init checks: 1000 is positive and 60000 is at least 1000.
         */
        const val DEFAULT_INITIAL_BACKOFF_MS: Long = 1_000L
        const val DEFAULT_MAX_BACKOFF_MS: Long = 60_000L
    }
}
