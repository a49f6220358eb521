/*
 * Accepts TCP clients on a loopback port and joins each one to an upstream socket to the relay
 * host, opened over Wi-Fi or cellular and chosen per connection. start binds the listener and
 * launches two loops: an accept loop that hands each client to handleClientConnection, and a
 * maintenance tick that evicts stale pre-warmed sockets, updates speeds and channel weights,
 * refills the pools and resets sessions stuck waiting for a reply. Upstreams come from a
 * pre-warmed queue first, then from a fresh dial (cellular dials are capped and paced), then from
 * a fallback protected socket. A lifecycle generation, a pool epoch and one epoch per channel are
 * captured by every piece of async work; stop, resets and channel loss bump them, so any work that
 * finishes later sees that it is outdated and closes its socket with RST. Traffic counters,
 * weights and speeds are public and are pushed to the manager through updateBridgeStats.
 */
package ru.dratelin.vpn.core

import android.net.VpnService
import android.os.SystemClock
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

class DualPathBridge(
    private val multiNetworkManager: MultiNetworkManager? = null,
    private val listenPort: Int = DrateLinVpnService.LOCAL_BRIDGE_PORT,
    internal val onSmartEvent: (String) -> Unit = {}
) {

    // Reports every uncaught failure in both scopes through onSmartEvent. Together with
    // SupervisorJob, one failing connection or tick never cancels its siblings.
    private val exceptionHandler = DualPathBridgeExceptionHandler(CoroutineExceptionHandler.Key, this)

    companion object {
        // Checked in the accept loop and again in handleClientConnection; a client that arrives
        // while this many sessions are tracked is closed with RST.
        private const val MAX_ACTIVE_SESSIONS = 96
        // Used as the pre-warm TTL only while socketOpenerForTest is set; the real mode uses
        // REAL_PREWARM_TTL_MS.
        private const val PREWARM_TTL_MS = 3_500L
        /** Лимит ожидающих dial-задач на LTE. */
        private const val CELLULAR_MAX_DIAL_WAITERS = 6
        // Spacing between the starts of two paced cellular dials, kept through lastCellularDialMs
        // under cellularDialPaceMutex.
        private const val CELLULAR_MIN_DIAL_INTERVAL_MS = 140L
        // Number of permits in cellularDialSemaphore, so at most this many paced cellular dials
        // run at once.
        private const val CELLULAR_MAX_CONCURRENT_DIALS = 2
        // Cap on active cellular sessions when isRelayServer is false; the relay value is used
        // when it is true. Once the cap is reached, new clients skip cellular.
        private const val CELLULAR_MAX_DIRECT_SESSIONS = 28
        private const val CELLULAR_MAX_RELAY_SESSIONS = 14
        // Cap on cellular sessions that have not yet received a byte, used when
        // expectImmediateTlsHandshake is false; the TLS value below applies when it is true.
        private const val CELLULAR_MAX_ZERO_RX_HTTP = 8
        private const val CELLULAR_MAX_ZERO_RX_TLS = 4
        /** TTL предподключений в реальном режиме (без тестового opener). */
        private const val REAL_PREWARM_TTL_MS = 20_000L
        // Pool target in test mode and the hard cap checked in launchPreWarm; fillPreWarmPools
        // asks for only 1 per channel in real mode.
        private const val PREWARM_TARGET_PER_CHANNEL = 2
        // Number of consecutive handshake stalls on one channel that starts a quarantine in
        // recordChannelHandshakeStall.
        private const val CHANNEL_STALL_QUARANTINE_THRESHOLD = 2
        // Quarantine length for the first strike; later strikes escalate in
        // computeQuarantineDurationMs.
        private const val CHANNEL_STALL_QUARANTINE_MS = 60_000L
        private const val SOCKET_STALL_THRESHOLD_MS = 2100L
        private const val ROLLING_ROTATE_AGE_MS = 95_000L
        private const val ROLLING_ROTATE_BYTES = 18L * 1024 * 1024
        private const val ROLLING_ROTATE_COOLDOWN_MS = 12_000L

        // Two daemon threads shared by every bridge instance. The accept loop keeps one of them
        // blocked inside accept(), and the maintenance tick runs on the other.
        private val controlDispatcher = Executors.newFixedThreadPool(2) { r ->
            Thread(r, "dpb-ctrl-${ctrlThreadSeq.getAndIncrement()}").apply { isDaemon = true }
        }.asCoroutineDispatcher()

        // Grows without bound: each session blocks two of its threads in pumpStream, and blocking
        // dials also run here.
        private val ioDispatcher = Executors.newCachedThreadPool { r ->
            Thread(r, "dpb-io-${ioThreadSeq.getAndIncrement()}").apply { isDaemon = true }
        }.asCoroutineDispatcher()

        // Read only inside the thread factories, which run when the first thread is needed, after
        // the companion has finished initialising.
        private val ctrlThreadSeq = AtomicInteger(1)
        private val ioThreadSeq = AtomicInteger(1)
    }

    // SupervisorJob plus the shared handler: a failing child is reported and does not cancel its
    // siblings or the scope.
    private val controlScope = CoroutineScope(SupervisorJob() + controlDispatcher + exceptionHandler)
    private val ioScope = CoroutineScope(SupervisorJob() + ioDispatcher + exceptionHandler)

    // Cleared first in stop; isCurrent returns false while it is false, so all pending work treats
    // itself as outdated.
    @Volatile private var running = false
    // Incremented by stop and start (start calls stop first, so each start adds two). Loops and
    // dials capture it and stop once it moves on.
    private val lifecycleGeneration = AtomicLong(0)
    // Incremented by stop and forceResetAllPools. The accept loop captures it per client, so a
    // reset invalidates clients accepted before it without stopping the listener.
    private val poolEpoch = AtomicLong(0)
    // Per-channel epochs, also incremented by abortChannelSocketsWithRst, so only that channel's
    // pending dials and queued sockets become stale.
    private val wifiEpoch = AtomicLong(0)
    private val cellEpoch = AtomicLong(0)
    private var serverSocket: ServerSocket? = null
    private var acceptJob: Job? = null
    private var warmPoolJob: Job? = null

    // Maps each running pre-warm job to its channel. Removing a job from this map is what entitles
    // the remover to release one warmInFlight slot, which prevents a slot from being released
    // twice.
    private val warmJobs = ConcurrentHashMap<Job, RadioChannelType>()
    // Sockets that exist but have not finished connecting, registered from the creation callback
    // so that cancel paths can reset a dial still in progress.
    private val connectingSockets = ConcurrentHashMap<Socket, RadioChannelType>()
    // Защищает счётчики warmInFlight и проверку размера очереди при старте warm-задачи.
    private val warmLock = Object()
    // Plain map, read and written only under warmLock; fillPreWarmPools counts these reserved
    // slots as if they were queued sockets.
    private val warmInFlight = mutableMapOf(
        RadioChannelType.WIFI to 0,
        RadioChannelType.CELLULAR to 0
    )

    // Queued pre-warmed upstreams per channel with their creation time; taken in FIFO order and
    // dropped after the TTL or when the local socket state is no longer healthy.
    private val wifiPreWarmed = ConcurrentLinkedQueue<PreWarmedEntry>()
    private val cellPreWarmed = ConcurrentLinkedQueue<PreWarmedEntry>()
    // Every removal checks that remove(id) returned non-null, so only one path closes a session's
    // sockets and counts it.
    private val activeSessions = ConcurrentHashMap<Long, ActivePipeSession>()
    // Starts at 1 and only increases, so ids also give the order in which sessions were created.
    private val sessionSeq = AtomicLong(1)

    // LTE: ограниченное число одновременных dial и минимальный интервал между открытиями.
    private val cellularDialPaceMutex = Mutex()
    // Permits are taken only by paced cellular dials in acquireUpstreamSocket.
    private val cellularDialSemaphore = Semaphore(CELLULAR_MAX_CONCURRENT_DIALS)
    // Counts callers that are waiting for or holding a cellular dial permit; the count is raised
    // before waiting and lowered in a finally block.
    private val cellularDialWaiters = AtomicInteger(0)
    // Holds the reserved start time of the latest paced dial, which may lie in the future. stop
    // resets it to 0 so the first dial after a restart does not wait.
    @Volatile private var lastCellularDialMs = 0L

    // Setting this switches several behaviours at once: the pre-warm target becomes 2, the TTL
    // becomes 3.5 s, cellular pre-warming is allowed, and cellular dials are not paced unless
    // enforceCellularDialPacingForTest is set.
    internal var socketOpenerForTest: ((RadioChannelType, (Socket) -> Unit) -> Socket?)? = null
    // When set, replaces the manager-based readiness check in isChannelAvailableForPool,
    // isRawChannelReady and openChannelSocket.
    internal var channelReadyForTest: ((RadioChannelType) -> Boolean)? = null
    // Read by nowElapsedMs only; session timestamps and pumpStream activity times still come from
    // SystemClock.
    internal var clockForTest: (() -> Long)? = null
    /** Тест: включает пейсинг LTE при тестовом opener. */
    @Volatile internal var enforceCellularDialPacingForTest: Boolean = false

    // Cumulative byte counters per channel, increased by pumpStream after each successful write;
    // resetSessionCounters zeroes them.
    val wifiRxBytes = AtomicLong(0)
    val wifiTxBytes = AtomicLong(0)
    val cellRxBytes = AtomicLong(0)
    val cellTxBytes = AtomicLong(0)
    // Incremented when the strict primary channel changes, on channel loss, on stall aborts and on
    // each forced reset.
    val handoverCount = AtomicInteger(0)
    val smartFlushCount = AtomicInteger(0)

    // Guards the smooth weighted round-robin accumulators used by selectChannelOrder.
    private val swrrLock = Object()
    // Accumulators that each gain their channel's weight per pick; the winner has the sum of both
    // weights subtracted.
    private var swrrWifiCurrent = 0
    private var swrrCellCurrent = 0
    // The two weights always sum to 100; both are written only by computeDynamicWeights.
    @Volatile var wifiWeightPercent = 100
        private set
    @Volatile var cellWeightPercent = 0
        private set
    @Volatile var wifiSpeedMbps = 0.0
        private set
    @Volatile var cellSpeedMbps = 0.0
        private set
    @Volatile var wifiPeakMbps = 0.0
        private set
    @Volatile var cellPeakMbps = 0.0
        private set
    // Previous sample time for the speed estimate; start resets it so the first interval does not
    // span the idle time.
    private var prevSampleMs = SystemClock.elapsedRealtime()
    private var prevWifiBytes = 0L
    private var prevCellBytes = 0L
    // Stalls counted since the last quarantine or the last clear; recordChannelHandshakeStall
    // compares the count with the threshold.
    private val wifiConsecutiveStalls = AtomicInteger(0)
    private val cellConsecutiveStalls = AtomicInteger(0)
    // Elapsed-time deadline of a channel's quarantine; 0 means none.
    @Volatile private var wifiQuarantineUntilMs = 0L
    @Volatile private var cellQuarantineUntilMs = 0L
    // Number of quarantines since the last clear, used to select an escalating duration.
    private val wifiQuarantineStrikes = AtomicInteger(0)
    private val cellQuarantineStrikes = AtomicInteger(0)
    // Taken from the manager's callbackSessionId at start and passed with each updateBridgeStats
    // call.
    @Volatile private var managerSessionId = 0L
    
    // While false, the tick runs every 2.5 s instead of every 400 ms and does not refill the
    // pools.
    @Volatile var isScreenInteractive: Boolean = true
    @Volatile var enablePreWarm: Boolean = true
    
    // Продвинутые настройки обхода DPI
    @Volatile var fragmentInitialTlsHello: Boolean = false
    // Chooses between short and long stall timers in inspectAndHealStalledSockets and between the
    // two zero-rx cellular caps.
    @Volatile var expectImmediateTlsHandshake: Boolean = true

    // When true, both channels are always treated as near parity in selectChannelOrder, and
    // computeDynamicWeights penalises a channel only for a large RTT gap instead of boosting the
    // better one.
    @Volatile var simultaneousDualLink: Boolean = false
    // Selects the smaller cellular session cap in maxActiveCellularSessions.
    @Volatile var isRelayServer: Boolean = false
    
    // Destination for every channel dial and for the fallback socket; changing it through
    // updateTargetEndpoint resets the pools.
    @Volatile var targetRelayHost: String = ""
    @Volatile var targetRelayPort: Int = 443

    @Volatile var vpnServiceRef: VpnService? = null

    // createdAtMs comes from nowElapsedMs at the moment of queueing and is compared with the TTL.
    private data class PreWarmedEntry(val socket: Socket, val channel: RadioChannelType, val createdAtMs: Long)
    // channelEpoch is the value of the channel's epoch when the socket was obtained;
    // handleClientConnection checks it again before the session is published.
    private data class AcquiredUpstream(val socket: Socket, val channel: RadioChannelType, val channelEpoch: Long)
    
    // One client paired with one upstream. Both sockets are owned by the session: whoever removes
    // it from activeSessions closes both.
    internal class ActivePipeSession(
        val id: Long,
        val channel: RadioChannelType,
        val clientSocket: Socket,
        val upstreamSocket: Socket,
        val createdAtMs: Long = SystemClock.elapsedRealtime()
    ) {
        /**
         * Both start at creation time; lastRxMs changes only when upstream bytes are delivered, so
         * while nothing has been received it still equals createdAtMs.
         */
        val lastTxMs = AtomicLong(createdAtMs)
        val lastRxMs = AtomicLong(createdAtMs)
        /**
         * Per-session byte counts; a zero sessionRxBytes is how "pending handshake" sessions are
         * recognised for caps, stall resets and aborts.
         */
        val sessionTxBytes = AtomicLong(0)
        val sessionRxBytes = AtomicLong(0)
    }

    private var consecutiveRxStallTicks = 0
    private var lastAutoFlushMs = 0L
    // Baselines for the total download delta computed on each tick.
    private var prevTotalTxBytes = 0L
    private var prevTotalRxBytes = 0L
    private var recentActiveDownloadMbps = 0.0
    private var lastRollingRecycleMs = 0L

    // Single time source for timing decisions, so tests can control TTLs, quarantines and pacing.
    private fun nowElapsedMs(): Long {
        return clockForTest?.invoke() ?: SystemClock.elapsedRealtime()
    }

    // In real mode cellular dials are always paced; with a test opener they are paced only when
    // the test asks for it.
    private fun shouldPaceCellularDial(channel: RadioChannelType): Boolean {
        if (channel != RadioChannelType.CELLULAR) return false
        return socketOpenerForTest == null || enforceCellularDialPacingForTest
    }

    // Counts cellular sessions and how many of them have received nothing yet, e.g. five sessions
    // with two silent gives (5, 2). This is a snapshot, so callers check it again at each wait
    // point.
    private fun cellularSessionCounts(): Pair<Int, Int> {
        var total = 0
        var zeroRx = 0
        activeSessions.values.forEach { session ->
            if (session.channel == RadioChannelType.CELLULAR) {
                total++
                if (session.sessionRxBytes.get() == 0L) zeroRx++
            }
        }
        return Pair(total, zeroRx)
    }

    // Either cap covers all active cellular sessions, silent or not.
    private fun maxActiveCellularSessions(): Int =
        if (isRelayServer) CELLULAR_MAX_RELAY_SESSIONS else CELLULAR_MAX_DIRECT_SESSIONS

    // The TLS mode allows fewer silent cellular sessions (4 against 8).
    private fun maxZeroRxCellularSessions(): Int =
        if (expectImmediateTlsHandshake) CELLULAR_MAX_ZERO_RX_TLS else CELLULAR_MAX_ZERO_RX_HTTP

    // Dials one channel and returns the socket only if the generation, the pool epoch and the
    // channel epoch are still the captured values, both when the socket is created and after it
    // connects. Otherwise it closes the socket with RST and returns null.
    private fun openTrackedChannelSocket(
        channel: RadioChannelType,
        generation: Long,
        epoch: Long,
        chEpoch: Long
    ): Socket? {
        // Remembers the socket from the creation callback so the finally block can untrack it even
        // if the dial throws.
        var created: Socket? = null
        try {
            val socket = openChannelSocket(channel) { s ->
                created = s
                // Tracked before connecting, so cancelWarmConnections can reset this dial while it
                // is still in progress.
                connectingSockets[s] = channel
                // Invalidation may already have happened before the socket was created; the socket
                // is then reset at once instead of completing a useless connect.
                if (!isCurrentChannel(generation, epoch, channel, chEpoch)) {
                    connectingSockets.remove(s)
                    closeWithTcpRst(s)
                }
            }
            if (socket != null) {
                connectingSockets.remove(socket)
                // The epochs can move during the connect, for example on channel loss, so the
                // check is repeated on the connected socket.
                if (!isCurrentChannel(generation, epoch, channel, chEpoch)) {
                    closeWithTcpRst(socket)
                    return null
                }
                return socket
            }
        } finally {
            // Covers the exception path, where the tracked socket would otherwise stay in
            // connectingSockets.
            created?.let { connectingSockets.remove(it) }
        }
        return null
    }

    // Unlike isRawChannelReady, this version has no loss threshold but excludes a quarantined
    // channel. With the test hook, only the hook and the quarantine are considered.
    private fun isChannelAvailableForPool(channel: RadioChannelType): Boolean {
        channelReadyForTest?.let { return it(channel) && !isChannelQuarantined(channel, nowElapsedMs()) }
        val manager = multiNetworkManager ?: return false
        val metrics = if (channel == RadioChannelType.WIFI) manager.wifiMetrics.value else manager.cellularMetrics.value
        val network = if (channel == RadioChannelType.WIFI) manager.wifiNetwork else manager.cellularNetwork
        return metrics.isAvailable && network != null && !isChannelQuarantined(channel, nowElapsedMs())
    }

    // Readiness without the quarantine check. Used to decide whether the other channel could take
    // over traffic, so a quarantine never leaves both channels excluded.
    private fun isRawChannelReady(channel: RadioChannelType): Boolean {
        channelReadyForTest?.let { return it(channel) }
        val manager = multiNetworkManager ?: return false
        return if (channel == RadioChannelType.WIFI) {
            manager.wifiMetrics.value.isAvailable && manager.wifiNetwork != null && manager.wifiMetrics.value.lossPercent < 75
        } else {
            manager.cellularMetrics.value.isAvailable && manager.cellularNetwork != null && manager.cellularMetrics.value.lossPercent < 75
        }
    }

    // Example: Wi-Fi until=70_000, now=10_000. It returns true only if cellular is raw-ready and
    // not quarantined itself; if cellular is down, Wi-Fi counts as usable even though its deadline
    // lies in the future.
    internal fun isChannelQuarantined(channel: RadioChannelType, nowMs: Long = nowElapsedMs()): Boolean {
        val until = if (channel == RadioChannelType.WIFI) wifiQuarantineUntilMs else cellQuarantineUntilMs
        if (nowMs >= until) return false
        // Карантин действует, только если другой канал готов и сам не в карантине.
        val other = if (channel == RadioChannelType.WIFI) RadioChannelType.CELLULAR else RadioChannelType.WIFI
        val otherReady = isRawChannelReady(other)
        return otherReady && nowMs >= (if (other == RadioChannelType.WIFI) wifiQuarantineUntilMs else cellQuarantineUntilMs)
    }

    // null clears both channels. Called on start, on resets, on link changes, when a channel
    // becomes available and when a session receives its first upstream bytes.
    private fun clearChannelStallState(channel: RadioChannelType?) {
        if (channel == null || channel == RadioChannelType.WIFI) {
            wifiConsecutiveStalls.set(0)
            wifiQuarantineStrikes.set(0)
            wifiQuarantineUntilMs = 0L
        }
        if (channel == null || channel == RadioChannelType.CELLULAR) {
            cellConsecutiveStalls.set(0)
            cellQuarantineStrikes.set(0)
            cellQuarantineUntilMs = 0L
        }
    }

    // Records exactly one stall through the same path as the tick, so quarantine can be checked
    // without real sockets.
    internal fun recordChannelHandshakeStallForTest(channel: RadioChannelType, nowMs: Long = nowElapsedMs()) {
        recordChannelHandshakeStall(channel, 1, nowMs)
    }

    // Remaining time from the stored deadline, floored at 0; it ignores the rule that the other
    // channel must be ready.
    internal fun quarantineRemainingMsForTest(channel: RadioChannelType, nowMs: Long = nowElapsedMs()): Long {
        val until = if (channel == RadioChannelType.WIFI) wifiQuarantineUntilMs else cellQuarantineUntilMs
        return (until - nowMs).coerceAtLeast(0L)
    }

    // Cellular is checked first; an empty string means neither channel is effectively quarantined.
    fun getQuarantinedChannelLabel(nowMs: Long = nowElapsedMs()): String = when {
        isChannelQuarantined(RadioChannelType.CELLULAR, nowMs) -> RadioChannelType.CELLULAR.label
        isChannelQuarantined(RadioChannelType.WIFI, nowMs) -> RadioChannelType.WIFI.label
        else -> ""
    }

    // Strikes build up across quarantines and return to 0 only through clearChannelStallState, for
    // example when a session on the channel receives its first bytes.
    private fun computeQuarantineDurationMs(strikes: Int): Long = when {
        strikes <= 1 -> CHANNEL_STALL_QUARANTINE_MS  // 1 страйк: 1 минута
        strikes == 2 -> 180_000L         // 2 страйк: 3 минуты
        strikes == 3 -> 600_000L         // 3 страйк: 10 минут
        else -> 1_800_000L               // 4+ страйк: 30 минут
    }

    // Adds count stalls to the channel's counter and, once the counter reaches the threshold,
    // starts an escalating quarantine and clears out the channel. Example: with cellular ready, a
    // tick that aborts two silent Wi-Fi sessions gives total 2, so Wi-Fi is quarantined for 60 s
    // on its first strike.
    private fun recordChannelHandshakeStall(channel: RadioChannelType, count: Int, nowMs: Long) {
        if (count <= 0) return
        // Stalls are not counted when the other channel is not ready, because quarantine would
        // leave nothing else to use.
        if (!isRawChannelReady(if (channel == RadioChannelType.WIFI) RadioChannelType.CELLULAR else RadioChannelType.WIFI)) return
        val strikes = if (channel == RadioChannelType.WIFI) wifiConsecutiveStalls else cellConsecutiveStalls
        val total = strikes.addAndGet(count)
        val alreadyQuarantined = nowMs < if (channel == RadioChannelType.WIFI) wifiQuarantineUntilMs else cellQuarantineUntilMs
        // Stalls that arrive during a quarantine stay in the counter without extending it, so the
        // first stall after the quarantine ends can start the next one at once.
        if (total < CHANNEL_STALL_QUARANTINE_THRESHOLD || alreadyQuarantined) return
        val qStrikes = if (channel == RadioChannelType.WIFI) wifiQuarantineStrikes else cellQuarantineStrikes
        val duration = computeQuarantineDurationMs(qStrikes.incrementAndGet())
        val until = nowMs + duration
        if (channel == RadioChannelType.WIFI) wifiQuarantineUntilMs = until else cellQuarantineUntilMs = until
        strikes.set(0)
        // Clears out the channel before the weights change: pending dials and queued sockets are
        // reset, silent sessions are aborted, then the weights are recomputed with the channel
        // excluded.
        cancelWarmConnections(channel)
        drainQueueWithRst(queueFor(channel))
        val abortedPending = abortPendingZeroRxSessionsOnChannel(channel)
        computeDynamicWeights()
        val durationLabel = if (duration >= 60_000L) "${duration / 60_000L} мин" else "${duration / 1_000L}с"
        val pendingHint = if (abortedPending > 0) ", сброшено $abortedPending" else ""
        onSmartEvent("Канал ${channel.label} временно исключён ($durationLabel): блокировка рукопожатия$pendingHint")
    }

    // Resets only sessions on the channel that have not received a byte yet; sessions already
    // carrying data are kept.
    private fun abortPendingZeroRxSessionsOnChannel(channel: RadioChannelType): Int {
        var count = 0
        for ((id, session) in activeSessions) {
            if (session.channel != channel) continue
            if (session.sessionRxBytes.get() != 0L) continue
            // The non-null remove makes sure a session also removed by another path is closed and
            // counted once.
            if (activeSessions.remove(id) != null) {
                closeWithTcpRst(session.upstreamSocket)
                closeWithTcpRst(session.clientSocket)
                count++
            }
        }
        return count
    }

    // Zeroes counters, speeds, peaks and baselines and clears all stall state; prevSampleMs is
    // left unchanged.
    fun resetSessionCounters() {
        wifiRxBytes.set(0); wifiTxBytes.set(0)
        cellRxBytes.set(0); cellTxBytes.set(0)
        prevWifiBytes = 0L; prevCellBytes = 0L
        prevTotalTxBytes = 0L; prevTotalRxBytes = 0L
        wifiSpeedMbps = 0.0; cellSpeedMbps = 0.0
        wifiPeakMbps = 0.0; cellPeakMbps = 0.0
        recentActiveDownloadMbps = 0.0
        clearChannelStallState(null)
    }

    // The test opener path checks the test readiness hook first. The real path passes the current
    // relay endpoint, the VpnService reference and a timeout argument of 2800 for cellular and
    // 1600 for Wi-Fi.
    private fun openChannelSocket(channel: RadioChannelType, onSocketCreated: (Socket) -> Unit): Socket? {
        socketOpenerForTest?.let { opener ->
            val ready = channelReadyForTest
            if (ready != null && !ready(channel)) return null
            return opener(channel, onSocketCreated)
        }
        val manager = multiNetworkManager ?: return null
        return manager.openSocketOnChannel(
            channel, targetRelayHost, targetRelayPort,
            if (channel == RadioChannelType.CELLULAR) 2800 else 1600,
            vpnServiceRef, onSocketCreated
        )
    }

    // Sets the bridge running and fills the pools without binding a listener or starting the
    // loops.
    internal fun startPoolOnlyForTest(): Long {
        stop()
        clearChannelStallState(null)
        val generation = lifecycleGeneration.incrementAndGet()
        running = true
        fillPreWarmPools(generation)
        return generation
    }

    // Does the tick's eviction and refill once, using the current generation.
    internal fun triggerPreWarmForTest(nowMs: Long = nowElapsedMs()) {
        evictExpired(wifiPreWarmed, nowMs)
        evictExpired(cellPreWarmed, nowMs)
        fillPreWarmPools(lifecycleGeneration.get())
    }

    /** TTL кеша: реальный прогрев держит сокеты дольше, чем в моках на тестах. */
    private fun effectivePreWarmTtlMs(): Long =
        if (socketOpenerForTest == null) REAL_PREWARM_TTL_MS else PREWARM_TTL_MS

    // Returns the first queued socket that is within the TTL and healthy; older entries are
    // discarded with a plain close.
    internal fun pollPreWarmedForTest(channel: RadioChannelType, nowMs: Long = nowElapsedMs()): Socket? {
        val queue = queueFor(channel)
        val ttl = effectivePreWarmTtlMs()
        var entry = queue.poll()
        while (entry != null) {
            if (nowMs - entry.createdAtMs > ttl || !isSocketHealthy(entry.socket)) {
                runCatching { entry.socket.close() }
                entry = queue.poll()
                continue
            }
            return entry.socket
        }
        return null
    }

    internal fun preWarmedCountForTest(channel: RadioChannelType): Int = queueFor(channel).size

    internal fun warmInFlightCountForTest(channel: RadioChannelType): Int =
        synchronized(warmLock) { warmInFlight.getValue(channel) }

    // Defaults to the current pool epoch, so the connection starts as current unless the test
    // passes an old value.
    internal suspend fun handleClientConnectionForTest(clientSocket: Socket, generation: Long, epoch: Long = poolEpoch.get()) {
        handleClientConnection(clientSocket, generation, epoch)
    }

    // Sums of the two per-channel counters, read separately, so the total is not one atomic
    // snapshot.
    fun getTotalRxBytes(): Long = wifiRxBytes.get() + cellRxBytes.get()
    fun getTotalTxBytes(): Long = wifiTxBytes.get() + cellTxBytes.get()

    // The endpoint is stored in any case; the pools are reset only when the host or the port
    // actually changes.
    fun updateTargetEndpoint(relayHost: String, relayPort: Int) {
        val changed = targetRelayHost != relayHost || targetRelayPort != relayPort
        targetRelayHost = relayHost
        targetRelayPort = relayPort
        if (changed) forceResetAllPools("Relay endpoint switched to $relayHost:$relayPort")
    }

    // Re-entrant: it first stops any previous run, then starts a new generation. If the bind
    // fails, running is cleared and the IOException is rethrown.
    @Throws(IOException::class)
    fun start(relayHost: String, relayPort: Int, vpnService: VpnService?) {
        targetRelayHost = relayHost
        targetRelayPort = relayPort
        vpnServiceRef = vpnService
        // stop bumps every epoch and clears running, so work from a previous run cannot reach the
        // new one; the new generation is taken after this.
        stop()
        clearChannelStallState(null)

        val generation = lifecycleGeneration.incrementAndGet()
        // Stays 0 without a manager.
        managerSessionId = multiNetworkManager?.callbackSessionId ?: 0L
        running = true
        // Baselines set to current totals, so the first tick's speed and download deltas cover
        // only traffic since this start.
        prevSampleMs = nowElapsedMs()
        prevWifiBytes = wifiRxBytes.get() + wifiTxBytes.get()
        prevCellBytes = cellRxBytes.get() + cellTxBytes.get()
        prevTotalTxBytes = getTotalTxBytes()
        prevTotalRxBytes = getTotalRxBytes()

        // reuseAddress is set before bind, so the port can be bound again while old connections
        // are still closing. Backlog 128 on loopback only.
        val localServerSocket = ServerSocket().apply {
            reuseAddress = true
            try {
                bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), listenPort), 128)
            } catch (e: IOException) {
                close()
                running = false
                throw e
            }
        }
        serverSocket = localServerSocket

        // Queues are filled before the first client is accepted, so early clients can take a
        // pre-warmed socket.
        if (enablePreWarm) fillPreWarmPools(generation)

        // accept() blocks a control thread. When stop closes the server socket, accept throws and
        // the loop exits; other accept errors while still current are reported and retried after
        // 50 ms.
        acceptJob = controlScope.launch {
            while (isActive && isCurrent(generation) && !localServerSocket.isClosed) {
                val clientSocket = try {
                    localServerSocket.accept()
                } catch (error: Exception) {
                    if (isCurrent(generation) && !localServerSocket.isClosed) {
                        onSmartEvent("Ошибка accept: ${error.javaClass.simpleName}")
                        delay(50)
                        continue
                    }
                    break
                }
                // Quick rejection on the control thread; handleClientConnection checks the same
                // limit again on the IO side.
                if (activeSessions.size >= MAX_ACTIVE_SESSIONS) {
                    closeWithTcpRst(clientSocket)
                    continue
                }
                // Captured per client, so a forceResetAllPools between accept and handling makes
                // handleClientConnection reset this client.
                val epoch = poolEpoch.get()
                ioScope.launch {
                    handleClientConnection(clientSocket, generation, epoch)
                }
            }
        }

        // Order per tick: evict, estimate speeds and weights, refill (only when interactive),
        // reset stalled sessions, push telemetry. Only CancellationException ends the loop; other
        // errors are reported and the next tick runs.
        warmPoolJob = controlScope.launch {
            while (isActive && isCurrent(generation)) {
                try {
                    val now = nowElapsedMs()
                    val interactive = isScreenInteractive
                    maintainPoolsAndDynamicWeights(now)
                    if (enablePreWarm && interactive) {
                        fillPreWarmPools(generation)
                    }
                    inspectAndHealStalledSockets(now)
                    syncTelemetryToManager()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    onSmartEvent("Ошибка обслуживания pool: ${error.javaClass.simpleName}")
                }
                // Read again after the work, so a screen change takes effect on the next delay.
                val tickMs = if (isScreenInteractive) 400L else 2_500L
                delay(tickMs)
            }
        }
    }

    // Bumps every counter so all in-flight dials, warm jobs and sessions become stale, then
    // cancels the loops, closes the listener and resets every queued, connecting and active
    // socket.
    fun stop() {
        running = false
        lastCellularDialMs = 0L
        lifecycleGeneration.incrementAndGet()
        poolEpoch.incrementAndGet()
        wifiEpoch.incrementAndGet()
        cellEpoch.incrementAndGet()

        acceptJob?.cancel()
        warmPoolJob?.cancel()
        acceptJob = null
        warmPoolJob = null
        runCatching { serverSocket?.close() }
        serverSocket = null

        cancelWarmConnections(null)
        drainQueueWithRst(wifiPreWarmed)
        drainQueueWithRst(cellPreWarmed)

        // Removing each session first means the pumps' own finally blocks find nothing left to
        // remove.
        activeSessions.forEach { (id, session) ->
            if (activeSessions.remove(id) != null) {
                closeWithTcpRst(session.upstreamSocket)
                closeWithTcpRst(session.clientSocket)
            }
        }
    }

    // Unlike stop, keeps running and the generation, so the listener and the tick continue; only
    // the pool epochs move, which invalidates clients already accepted and every pending dial. The
    // handover and flush counters rise by one even if nothing was aborted.
    fun forceResetAllPools(reason: String = "Watchdog Reset") {
        clearChannelStallState(null)
        poolEpoch.incrementAndGet()
        wifiEpoch.incrementAndGet()
        cellEpoch.incrementAndGet()
        cancelWarmConnections(null)
        drainQueueWithRst(wifiPreWarmed)
        drainQueueWithRst(cellPreWarmed)
        var aborted = 0
        activeSessions.forEach { (id, session) ->
            if (activeSessions.remove(id) != null) {
                closeWithTcpRst(session.upstreamSocket)
                closeWithTcpRst(session.clientSocket)
                aborted++
            }
        }
        handoverCount.incrementAndGet()
        smartFlushCount.incrementAndGet()
        if (aborted > 0) onSmartEvent("Сброшено $aborted сокетов ($reason)")
        syncTelemetryToManager()
    }

    // Ignored while stopped. Losing a channel resets everything on it; gaining one clears its
    // stall history. Real mode waits for the next tick to refill, and test mode refills at once.
    // Weights are recomputed in both cases.
    fun onChannelAvailabilityChanged(channel: RadioChannelType, isAvailable: Boolean) {
        if (!running) return
        if (!isAvailable) {
            abortChannelSocketsWithRst(channel)
            handoverCount.incrementAndGet()
        } else {
            clearChannelStallState(channel)
            if (socketOpenerForTest != null) fillPreWarmPools(lifecycleGeneration.get())
        }
        computeDynamicWeights()
    }

    // Link property changes reset all sockets on the channel even though it stays available, and
    // forget its stall history.
    fun onChannelLinkPropertiesChanged(channel: RadioChannelType) {
        if (!running) return
        clearChannelStallState(channel)
        abortChannelSocketsWithRst(channel)
        if (socketOpenerForTest != null) fillPreWarmPools(lifecycleGeneration.get())
    }

    // The channel epoch is bumped first, so dials already past their creation check fail the check
    // after connecting and reset their socket instead of queueing or using it.
    fun abortChannelSocketsWithRst(channel: RadioChannelType) {
        epochCounterFor(channel).incrementAndGet()
        cancelWarmConnections(channel)
        drainQueueWithRst(queueFor(channel))
        activeSessions.forEach { (id, session) ->
            if (session.channel == channel && activeSessions.remove(id) != null) {
                closeWithTcpRst(session.upstreamSocket)
                closeWithTcpRst(session.clientSocket)
            }
        }
        syncTelemetryToManager()
    }

    // Lets the tick skip the abort, and the epoch bump with it, when the channel has nothing open.
    private fun hasChannelSockets(channel: RadioChannelType): Boolean {
        if (queueFor(channel).isNotEmpty()) return true
        if (activeSessions.values.any { it.channel == channel }) return true
        return connectingSockets.values.any { it == channel }
    }

    private fun epochCounterFor(channel: RadioChannelType): AtomicLong =
        if (channel == RadioChannelType.WIFI) wifiEpoch else cellEpoch

    // Real mode never pre-warms cellular and asks for one Wi-Fi socket. Example: target 1, queue
    // 0, in flight 0 gives needed 1. The launchPreWarm check bounds the count again under the
    // lock.
    private fun fillPreWarmPools(generation: Long) {
        if (!isCurrent(generation) || !enablePreWarm) return
        RadioChannelType.entries.forEach { channel ->
            if (channel == RadioChannelType.CELLULAR &&
                (socketOpenerForTest == null || enforceCellularDialPacingForTest)
            ) return@forEach
            if (!isChannelAvailableForPool(channel)) return@forEach
            val queue = queueFor(channel)
            val target = if (socketOpenerForTest != null) PREWARM_TARGET_PER_CHANNEL else 1
            val needed = synchronized(warmLock) {
                (target - queue.size - (warmInFlight[channel] ?: 0)).coerceAtLeast(0)
            }
            // Each launch reserves its own slot under warmLock, so extra launches from concurrent
            // callers return without dialing.
            repeat(needed) { launchPreWarm(generation, channel) }
        }
    }

    // Reserves a slot, then starts a lazy job that dials and queues one socket. The slot is
    // released exactly once, either by the job's finally or by cancelWarmConnections, whichever
    // removes the job from warmJobs first.
    private fun launchPreWarm(generation: Long, channel: RadioChannelType) {
        val epoch = poolEpoch.get()
        val channelEpoch = epochCounterFor(channel).get()
        // The epoch check and the reservation share one lock, so two concurrent callers cannot
        // both pass the PREWARM_TARGET_PER_CHANNEL check.
        val shouldStart = synchronized(warmLock) {
            if (!isCurrentChannel(generation, epoch, channel, channelEpoch)) {
                false
            } else {
                val queued = queueFor(channel).size
                val inFlight = warmInFlight[channel] ?: 0
                if (queued + inFlight >= PREWARM_TARGET_PER_CHANNEL) {
                    false
                } else {
                    warmInFlight[channel] = inFlight + 1
                    true
                }
            }
        }
        if (!shouldStart) return

        // The local function needs the job itself so it can remove exactly this job, and only
        // while it is still mapped to this channel.
        lateinit var job: Job
        fun consumeWarmSlot() {
            synchronized(warmLock) {
                // A false result means a cancel path already removed the job and released its
                // slot, so nothing is released here.
                if (!warmJobs.remove(job, channel)) return
                val next = (warmInFlight[channel] ?: 0) - 1
                warmInFlight[channel] = next.coerceAtLeast(0)
            }
        }
        // LAZY so the job is placed in warmJobs before it can run; a job that finished before
        // registration could not release its slot.
        job = ioScope.launch(start = CoroutineStart.LAZY) {
            try {
                openTrackedChannelSocket(channel, generation, epoch, channelEpoch)?.let { socket ->
                    if (!isCurrentChannel(generation, epoch, channel, channelEpoch)) {
                        closeWithTcpRst(socket)
                    } else {
                        // Checked again after the dial so a socket is never queued into a pool
                        // that was invalidated during the connect.
                        queueFor(channel).offer(PreWarmedEntry(socket, channel, nowElapsedMs()))
                    }
                }
            } catch (_: Exception) {
            } finally {
                // Runs for success, for dial failures (which the catch above swallows) and for
                // cancellation after start.
                consumeWarmSlot()
            }
        }
        warmJobs[job] = channel
        job.start()
    }

    // null cancels all warm jobs, sets all in-flight counts to zero and resets every connecting
    // socket. A channel value releases each matching job's slot only if it wins the removal from
    // warmJobs.
    private fun cancelWarmConnections(channel: RadioChannelType?) {
        if (channel == null) {
            warmJobs.keys.forEach { it.cancel() }
            warmJobs.clear()
            synchronized(warmLock) {
                warmInFlight.keys.forEach { warmInFlight[it] = 0 }
            }
            val it = connectingSockets.entries.iterator()
            while (it.hasNext()) {
                val (socket, _) = it.next()
                it.remove()
                closeWithTcpRst(socket)
            }
            return
        }
        val it = warmJobs.entries.iterator()
        while (it.hasNext()) {
            val (job, type) = it.next()
            if (type == channel) {
                // Whoever removes the job from warmJobs releases its slot, as in consumeWarmSlot.
                synchronized(warmLock) {
                    if (warmJobs.remove(job, type)) warmInFlight[channel] = ((warmInFlight[channel] ?: 0) - 1).coerceAtLeast(0)
                }
                job.cancel()
            }
        }
        val cit = connectingSockets.entries.iterator()
        while (cit.hasNext()) {
            val (socket, type) = cit.next()
            if (type == channel) {
                cit.remove()
                closeWithTcpRst(socket)
            }
        }
    }

    // Current only if running, the generation and the pool epoch match, and the channel's own
    // epoch has not moved since capture.
    private fun isCurrentChannel(generation: Long, globalEpoch: Long, channel: RadioChannelType, channelEpoch: Long): Boolean =
        isCurrent(generation, globalEpoch) && epochCounterFor(channel).get() == channelEpoch

    // With the default epoch this checks only running and the generation.
    private fun isCurrent(generation: Long, epoch: Long = poolEpoch.get()): Boolean =
        running && lifecycleGeneration.get() == generation && poolEpoch.get() == epoch

    private fun queueFor(channel: RadioChannelType): ConcurrentLinkedQueue<PreWarmedEntry> =
        if (channel == RadioChannelType.WIFI) wifiPreWarmed else cellPreWarmed

    // Resets sessions that sent data but never got a reply. Example with TLS expected: a session 5
    // s old that sent 300 bytes and received 0 is over both the 4.5 s grace and the 4.2 s stall,
    // so both its sockets are reset and its channel gets a stall hit.
    private fun inspectAndHealStalledSockets(now: Long) {
        // Без ожидания немедленного TLS-рукопожатия даём больше времени до сброса
        val handshakeGraceMs = if (expectImmediateTlsHandshake) 4_500L else 30_000L
        val upstreamStallMs = if (expectImmediateTlsHandshake) 4_200L else 28_000L

        var aborted = 0
        var wifiStallHits = 0
        var cellStallHits = 0
        activeSessions.forEach { (id, session) ->
            val ageMs = now - session.createdAtMs
            val lastRx = session.lastRxMs.get()
            val sessionRx = session.sessionRxBytes.get()
            val sessionTx = session.sessionTxBytes.get()
            // While sessionRx is 0, lastRx still equals the creation time, so the two time limits
            // act together; the 64-byte floor spares sessions where the client has sent almost
            // nothing.
            if (ageMs > handshakeGraceMs && sessionTx > 64L && sessionRx == 0L && now - lastRx > upstreamStallMs) {
                if (activeSessions.remove(id) != null) {
                    closeWithTcpRst(session.upstreamSocket)
                    closeWithTcpRst(session.clientSocket)
                    aborted++
                    if (session.channel == RadioChannelType.WIFI) wifiStallHits++ else cellStallHits++
                }
            }
        }
        if (aborted > 0) {
            smartFlushCount.addAndGet(aborted)
            handoverCount.incrementAndGet()
            lastAutoFlushMs = now
            // Hits are grouped per channel, so one tick can reach the quarantine threshold with
            // two aborted sessions.
            if (wifiStallHits > 0) recordChannelHandshakeStall(RadioChannelType.WIFI, wifiStallHits, now)
            if (cellStallHits > 0) recordChannelHandshakeStall(RadioChannelType.CELLULAR, cellStallHits, now)
            onSmartEvent("Анти-фриз: сброшен зависший на рукопожатии поток ($aborted шт.)")
        }
    }

    // Runs on each tick before refilling: drops expired queue entries, updates per-channel speed
    // and peak, tracks download rate, resets a channel that reports no RTT with heavy loss while
    // the other works, then recomputes the weights.
    private fun maintainPoolsAndDynamicWeights(now: Long) {
        evictExpired(wifiPreWarmed, now)
        evictExpired(cellPreWarmed, now)

        // Floored at 150 ms so a very short interval cannot inflate the rate.
        val dtSec = ((now - prevSampleMs).coerceAtLeast(150L)) / 1_000.0
        prevSampleMs = now

        val currentWifi = wifiRxBytes.get() + wifiTxBytes.get()
        val currentCell = cellRxBytes.get() + cellTxBytes.get()
        // Clamped at 0 because resetSessionCounters can make the current total smaller than the
        // stored baseline.
        val diffWifi = (currentWifi - prevWifiBytes).coerceAtLeast(0L)
        val diffCell = (currentCell - prevCellBytes).coerceAtLeast(0L)
        prevWifiBytes = currentWifi
        prevCellBytes = currentCell

        // Megabits per second from bytes: 1,000,000 bytes over 0.4 s gives 8,000,000 / 400,000 =
        // 20 Mbps.
        val sampleWifiMbps = (diffWifi * 8.0) / (dtSec * 1_000_000.0)
        val sampleCellMbps = (diffCell * 8.0) / (dtSec * 1_000_000.0)
        // Smoothing with weight 0.35 on the new sample: 10 Mbps before and a 20 Mbps sample give
        // 13.5.
        wifiSpeedMbps = wifiSpeedMbps * 0.65 + sampleWifiMbps * 0.35
        cellSpeedMbps = cellSpeedMbps * 0.65 + sampleCellMbps * 0.35
        // The peak decays by 1.5% per tick unless a new sample is higher, so it settles toward
        // recent maxima.
        wifiPeakMbps = max(sampleWifiMbps, wifiPeakMbps * 0.985)
        cellPeakMbps = max(sampleCellMbps, cellPeakMbps * 0.985)

        val totalTx = getTotalTxBytes()
        val totalRx = getTotalRxBytes()
        val txDelta = (totalTx - prevTotalTxBytes).coerceAtLeast(0L)
        val rxDelta = (totalRx - prevTotalRxBytes).coerceAtLeast(0L)
        prevTotalTxBytes = totalTx
        prevTotalRxBytes = totalRx
        val downloadMbps = (rxDelta * 8.0) / (dtSec * 1_000_000.0)
        // Keeps the latest rate above 0.35 Mbps and otherwise decays it by 8% per tick.
        if (downloadMbps > 0.35) {
            recentActiveDownloadMbps = downloadMbps
        } else {
            recentActiveDownloadMbps *= 0.92
        }

        consecutiveRxStallTicks = 0

        // Авто-чистка при деградации линка
        multiNetworkManager?.let { manager ->
            val wifiM = manager.wifiMetrics.value
            val cellM = manager.cellularMetrics.value
            // Acts only when both channels are available and at most on one channel per tick, with
            // Wi-Fi checked first. A negative rttMs with at least 60% loss counts as broken only
            // while the other channel reports a positive RTT.
            if (wifiM.isAvailable && cellM.isAvailable) {
                if (wifiM.rttMs < 0 && wifiM.lossPercent >= 60 && cellM.rttMs > 0) {
                    if (hasChannelSockets(RadioChannelType.WIFI)) {
                        abortChannelSocketsWithRst(RadioChannelType.WIFI)
                    }
                } else if (cellM.rttMs < 0 && cellM.lossPercent >= 60 && wifiM.rttMs > 0) {
                    if (hasChannelSockets(RadioChannelType.CELLULAR)) {
                        abortChannelSocketsWithRst(RadioChannelType.CELLULAR)
                    }
                }
            }
        }

        computeDynamicWeights()
    }

    private fun cullOldestActiveSockets(maxToCull: Int, reason: String) {
        val toCull = activeSessions.values.sortedBy { it.id }.take(maxToCull)
        var killed = 0
        toCull.forEach { session ->
            if (activeSessions.remove(session.id) != null) {
                closeWithTcpRst(session.upstreamSocket)
                closeWithTcpRst(session.clientSocket)
                killed++
            }
        }
        if (killed > 0) {
            smartFlushCount.addAndGet(killed)
            handoverCount.incrementAndGet()
            onSmartEvent("$reason: обновлено $killed сокетов")
        }
    }

    // Sets the two weights, which always sum to 100. Without a manager: 100/0 or 0/100 when only
    // one channel is ready, otherwise 50/50. With a manager, an available channel needs metrics
    // available, a network, loss under 75 and no effective quarantine.
    private fun computeDynamicWeights() {
        val manager = multiNetworkManager
        if (manager == null) {
            val wifiReady = isChannelAvailableForPool(RadioChannelType.WIFI)
            val cellReady = isChannelAvailableForPool(RadioChannelType.CELLULAR)
            when {
                wifiReady && !cellReady -> { wifiWeightPercent = 100; cellWeightPercent = 0 }
                !wifiReady && cellReady -> { wifiWeightPercent = 0; cellWeightPercent = 100 }
                else -> { wifiWeightPercent = 50; cellWeightPercent = 50 }
            }
            return
        }

        val wifi = manager.wifiMetrics.value
        val cell = manager.cellularMetrics.value
        val now = nowElapsedMs()
        val wifiAvail = wifi.isAvailable && manager.wifiNetwork != null && wifi.lossPercent < 75 &&
            !isChannelQuarantined(RadioChannelType.WIFI, now)
        val cellAvail = cell.isAvailable && manager.cellularNetwork != null && cell.lossPercent < 75 &&
            !isChannelQuarantined(RadioChannelType.CELLULAR, now)

        // Both unavailable also gives an even split, so the weights never reach 0/0.
        if (!wifiAvail && !cellAvail) { wifiWeightPercent = 50; cellWeightPercent = 50; return }
        if (wifiAvail && !cellAvail) { wifiWeightPercent = 100; cellWeightPercent = 0; return }
        if (!wifiAvail && cellAvail) { wifiWeightPercent = 0; cellWeightPercent = 100; return }

        // Throughput estimate in kbps weighted toward the peak: peak 50 and speed 20 Mbps give
        // 35000 + 6000 = 41000.
        val wifiRealKbps = (wifiPeakMbps * 1000.0) * 0.7 + (wifiSpeedMbps * 1000.0) * 0.3
        val cellRealKbps = (cellPeakMbps * 1000.0) * 0.7 + (cellSpeedMbps * 1000.0) * 0.3
        // Adds 12% of the estimated link capacity, capped at 80000 for Wi-Fi and 60000 for
        // cellular, with floors of 1500 and 1200. With the example above: 41000 + 9600 = 50600.
        val wifiCap = max(1500.0, wifiRealKbps + min(wifi.estimatedLinkKbps, 80_000) * 0.12)
        val cellCap = max(1200.0, cellRealKbps + min(cell.estimatedLinkKbps, 60_000) * 0.12)

        // A missing RTT is replaced with 85 for Wi-Fi and 110 for cellular.
        val wifiRtt = if (wifi.rttMs > 0) wifi.rttMs.toDouble() else 85.0
        val cellRtt = if (cell.rttMs > 0) cell.rttMs.toDouble() else 110.0
        // Penalty is RTT plus 2.2 times jitter, at least 12, scaled by 8% per loss percent. RTT
        // 20, jitter 5, loss 0 gives 31, so a 50600 cap scores about 1632.
        val wifiPenalty = max(12.0, wifiRtt + wifi.jitterMs * 2.2) * (1.0 + wifi.lossPercent * 0.08)
        val cellPenalty = max(12.0, cellRtt + cell.jitterMs * 2.2) * (1.0 + cell.lossPercent * 0.08)

        var wifiScore = wifiCap / wifiPenalty
        var cellScore = cellCap / cellPenalty
        // Without simultaneous use the leading channel's score is multiplied by 3.5; Wi-Fi leads
        // as long as it reaches 85% of cellular's score.
        if (!simultaneousDualLink) {
            if (wifiScore >= cellScore * 0.85) {
                wifiScore *= 3.5
            } else {
                cellScore *= 3.5
            }
        } else {
            // In simultaneous mode only an RTT more than 2.4 times the other's, while the other is
            // under 150, lowers a score.
            if (cellRtt > wifiRtt * 2.4 && wifiRtt < 150.0) {
                cellScore *= 0.35
            } else if (wifiRtt > cellRtt * 2.4 && cellRtt < 150.0) {
                wifiScore *= 0.35
            }
        }

        // The floor avoids division by zero when both scores are 0.
        val total = (wifiScore + cellScore).coerceAtLeast(0.001)
        // Clamped to 10..90, so a clearly better channel still leaves 10% to the other: a 97/3
        // split becomes 90/10.
        wifiWeightPercent = (wifiScore / total * 100.0).roundToInt().coerceIn(10, 90)
        cellWeightPercent = 100 - wifiWeightPercent
    }

    // Expired or unhealthy entries are removed through the iterator and closed normally, not with
    // RST.
    private fun evictExpired(queue: ConcurrentLinkedQueue<PreWarmedEntry>, now: Long) {
        val ttl = effectivePreWarmTtlMs()
        val it = queue.iterator()
        while (it.hasNext()) {
            val entry = it.next()
            if (now - entry.createdAtMs > ttl || !isSocketHealthy(entry.socket)) {
                it.remove()
                runCatching { entry.socket.close() }
            }
        }
    }

    // Checks only local socket state, so a connection closed by the peer still passes until a read
    // or write fails.
    private fun isSocketHealthy(socket: Socket): Boolean = !socket.isClosed && socket.isConnected && !socket.isInputShutdown && !socket.isOutputShutdown

    // Always returns both channels, the preferred one first; acquireUpstreamSocket tries them in
    // this order for queued sockets and then for dials. With no channel available, Wi-Fi comes
    // first.
    private fun selectChannelOrder(): List<RadioChannelType> {
        val manager = multiNetworkManager
        if (manager == null) {
            val wifiReady = isChannelAvailableForPool(RadioChannelType.WIFI)
            val cellReady = isChannelAvailableForPool(RadioChannelType.CELLULAR)
            if (!wifiReady && cellReady) return listOf(RadioChannelType.CELLULAR, RadioChannelType.WIFI)
            return listOf(RadioChannelType.WIFI, RadioChannelType.CELLULAR)
        }

        val wifi = manager.wifiMetrics.value
        val cell = manager.cellularMetrics.value
        val now = nowElapsedMs()
        val wifiAvail = wifi.isAvailable && manager.wifiNetwork != null && wifi.lossPercent < 75 &&
            !isChannelQuarantined(RadioChannelType.WIFI, now)
        val cellAvail = cell.isAvailable && manager.cellularNetwork != null && cell.lossPercent < 75 &&
            !isChannelQuarantined(RadioChannelType.CELLULAR, now)
        // Round-robin mixing needs cellular to have a measured RTT between 1 and 900.
        val cellRttReady = cell.rttMs in 1..900

        if (wifiAvail && cellAvail && cellRttReady) {
            val wifiW = wifiWeightPercent.coerceIn(5, 95)
            val cellW = cellWeightPercent.coerceIn(5, 95)
            // Near parity when simultaneous use is on or cellular RTT is within 25 of Wi-Fi's.
            // Example: Wi-Fi 40, cellular 60 gives parity, so weighted round robin decides.
            val nearParity = simultaneousDualLink ||
                (wifi.rttMs > 0 && cell.rttMs in 1..(wifi.rttMs + 25))
            // Outside parity with low Wi-Fi loss, one channel is chosen as primary for every
            // connection instead of alternating.
            if (!nearParity && wifi.lossPercent < 15) {
                val rttWifi = wifi.rttMs
                val rttCell = cell.rttMs
                val primary = when {
                    rttWifi < 0 && wifi.lossPercent >= 50 -> RadioChannelType.CELLULAR
                    // Cellular becomes primary only when its RTT beats Wi-Fi's by more than 35:
                    // Wi-Fi 100 and cellular 60 switch, Wi-Fi 90 and cellular 60 do not.
                    rttWifi > 0 && rttCell + 35 < rttWifi -> RadioChannelType.CELLULAR
                    else -> RadioChannelType.WIFI
                }
                // A change of strict primary counts one handover; the round-robin path below
                // neither updates lastPrimaryChannel nor counts.
                val prev = lastPrimaryChannel
                if (prev != null && prev != primary) {
                    handoverCount.incrementAndGet()
                }
                lastPrimaryChannel = primary
                return if (primary == RadioChannelType.WIFI) {
                    listOf(RadioChannelType.WIFI, RadioChannelType.CELLULAR)
                } else {
                    listOf(RadioChannelType.CELLULAR, RadioChannelType.WIFI)
                }
            }
            // Smooth weighted round robin. With 70/30 the first pick gives 70 against 30, so Wi-Fi
            // wins and falls to -30; the second gives 40 against 60, so cellular wins; over ten
            // picks Wi-Fi wins seven.
            val primary = synchronized(swrrLock) {
                swrrWifiCurrent += wifiW
                swrrCellCurrent += cellW
                if (swrrWifiCurrent >= swrrCellCurrent) {
                    swrrWifiCurrent -= (wifiW + cellW)
                    RadioChannelType.WIFI
                } else {
                    swrrCellCurrent -= (wifiW + cellW)
                    RadioChannelType.CELLULAR
                }
            }
            return if (primary == RadioChannelType.WIFI) {
                listOf(RadioChannelType.WIFI, RadioChannelType.CELLULAR)
            } else {
                listOf(RadioChannelType.CELLULAR, RadioChannelType.WIFI)
            }
        }

        // Only one channel is available, or cellular has no usable RTT: that channel leads, and
        // switching away from the last strict primary counts as a handover.
        if (wifiAvail) {
            if (lastPrimaryChannel == RadioChannelType.CELLULAR) handoverCount.incrementAndGet()
            lastPrimaryChannel = RadioChannelType.WIFI
            return listOf(RadioChannelType.WIFI, RadioChannelType.CELLULAR)
        }
        if (cellAvail) {
            if (lastPrimaryChannel == RadioChannelType.WIFI) handoverCount.incrementAndGet()
            lastPrimaryChannel = RadioChannelType.CELLULAR
            return listOf(RadioChannelType.CELLULAR, RadioChannelType.WIFI)
        }
        return listOf(RadioChannelType.WIFI, RadioChannelType.CELLULAR)
    }

    // Last strict primary channel, compared to detect handovers; never reset by stop.
    private var lastPrimaryChannel: RadioChannelType? = null

    // Three stages: take a fresh queued socket in channel order; dial each current channel, with
    // cellular dials paced; finally open a fallback protected socket through the manager. Returns
    // null when all stages fail, and the caller then resets the client.
    private suspend fun acquireUpstreamSocket(generation: Long, epoch: Long): AcquiredUpstream? {
        val channelOrder = selectChannelOrder()
        val now = nowElapsedMs()
        val ttl = effectivePreWarmTtlMs()

        // now and the TTL are computed once, so every queued entry is judged against the same
        // moment.
        for (channel in channelOrder) {
            val chEpoch = epochCounterFor(channel).get()
            val queue = queueFor(channel)
            while (true) {
                // Entries that are stale, expired or unhealthy are taken off and closed, so they
                // cannot be handed to another client.
                val entry = queue.poll() ?: break
                if (!isCurrentChannel(generation, epoch, channel, chEpoch) ||
                    now - entry.createdAtMs > ttl || !isSocketHealthy(entry.socket)
                ) {
                    runCatching { entry.socket.close() }
                    continue
                }
                return AcquiredUpstream(entry.socket, channel, chEpoch)
            }
        }

        // Set when cellular was refused by a cap or by the waiter limit, so the fallback stage
        // does not dial cellular either.
        var cellularPaced = false
        for (channel in channelOrder) {
            val chEpoch = epochCounterFor(channel).get()
            if (!isCurrentChannel(generation, epoch, channel, chEpoch)) continue
            // Wi-Fi, and cellular in test mode without pacing, are dialed directly; if the dial
            // fails, the next channel is tried.
            if (!shouldPaceCellularDial(channel)) {
                openTrackedChannelSocket(channel, generation, epoch, chEpoch)?.let {
                    return AcquiredUpstream(it, channel, chEpoch)
                }
                continue
            }
            // Checked before joining the waiters so a saturated cellular channel is skipped at
            // once.
            val (cellActive, cellZeroRx) = cellularSessionCounts()
            if (cellActive >= maxActiveCellularSessions() || cellZeroRx >= maxZeroRxCellularSessions()) {
                cellularPaced = true
                continue
            }
            // Example: with six callers already waiting or dialing, a seventh undoes its increment
            // and skips cellular.
            val waiters = cellularDialWaiters.incrementAndGet()
            if (waiters > CELLULAR_MAX_DIAL_WAITERS) {
                cellularDialWaiters.decrementAndGet()
                cellularPaced = true
                continue
            }
            var socket: Socket? = null
            try {
                // At most two paced dials run at once; caps and epochs are checked again after the
                // permit is granted because they may have changed while waiting.
                cellularDialSemaphore.withPermit {
                    if (!isCurrentChannel(generation, epoch, channel, chEpoch)) return@withPermit
                    val (cellActiveNow, cellZeroRxNow) = cellularSessionCounts()
                    if (cellActiveNow >= maxActiveCellularSessions() ||
                        cellZeroRxNow >= maxZeroRxCellularSessions()
                    ) {
                        cellularPaced = true
                        return@withPermit
                    }
                    // Reserves a start slot under the mutex. Example: last 1000, now 1050 gives
                    // next 1140, so the stored value becomes 1140 and the caller waits 90; a
                    // caller at 1060 then gets 1280 and waits 220.
                    val waitMs = cellularDialPaceMutex.withLock {
                        val nowMs = nowElapsedMs()
                        val nextDialMs = lastCellularDialMs + CELLULAR_MIN_DIAL_INTERVAL_MS
                        lastCellularDialMs = maxOf(nowMs, nextDialMs)
                        (nextDialMs - nowMs).coerceAtLeast(0L)
                    }
                    if (waitMs > 0L) delay(waitMs)
                    // The delay can span an invalidation or new sessions, so both are checked once
                    // more just before dialing.
                    if (!isCurrentChannel(generation, epoch, channel, chEpoch)) return@withPermit
                    val (cellActiveDial, cellZeroRxDial) = cellularSessionCounts()
                    if (cellActiveDial >= maxActiveCellularSessions() ||
                        cellZeroRxDial >= maxZeroRxCellularSessions()
                    ) {
                        cellularPaced = true
                        return@withPermit
                    }
                    socket = openTrackedChannelSocket(channel, generation, epoch, chEpoch)
                }
            } finally {
                // Runs on success, refusal, failure and cancellation, so the waiter count cannot
                // drift upward.
                cellularDialWaiters.decrementAndGet()
            }
            socket?.let {
                return AcquiredUpstream(it, channel, chEpoch)
            }
        }

        // Without a manager there is no fallback. The fallback channel label is Wi-Fi whenever a
        // Wi-Fi network exists, otherwise cellular.
        val manager = multiNetworkManager ?: return null
        val channel = if (manager.wifiNetwork != null) RadioChannelType.WIFI else RadioChannelType.CELLULAR
        if (channel == RadioChannelType.CELLULAR && cellularPaced) return null
        val chEpoch = epochCounterFor(channel).get()
        if (!isCurrentChannel(generation, epoch, channel, chEpoch)) return null

        var created: Socket? = null
        try {
            // Tracked and checked for staleness the same way as openTrackedChannelSocket, with a
            // timeout argument of 2800.
            val direct = manager.openFallbackProtectedSocket(targetRelayHost, targetRelayPort, 2800, vpnServiceRef) { s ->
                created = s
                connectingSockets[s] = channel
                if (!isCurrentChannel(generation, epoch, channel, chEpoch)) {
                    connectingSockets.remove(s)
                    closeWithTcpRst(s)
                }
            }
            if (direct != null) {
                connectingSockets.remove(direct)
                if (isCurrentChannel(generation, epoch, channel, chEpoch)) {
                    return AcquiredUpstream(direct, channel, chEpoch)
                }
                closeWithTcpRst(direct)
            }
        } finally {
            created?.let { connectingSockets.remove(it) }
        }
        return null
    }

    // Owns the client socket from the start: every exit closes it. The client-to-upstream pump
    // runs on this coroutine, the reverse pump in a separate job; when one input ends, that side
    // only half-closes its peer's output, and the finally block runs after both pumps have
    // finished.
    internal suspend fun handleClientConnection(clientSocket: Socket, generation: Long, epoch: Long) {
        var trackedSessionId: Long? = null
        var trackedUpstream: Socket? = null
        try {
            // Rejects a client whose captured generation or pool epoch is already outdated, for
            // example one accepted just before a reset.
            if (!isCurrent(generation, epoch)) {
                closeWithTcpRst(clientSocket)
                return
            }
            if (activeSessions.size >= MAX_ACTIVE_SESSIONS) {
                closeWithTcpRst(clientSocket)
                return
            }

            // soTimeout 0 means reads block with no limit; stalled sessions are found by the tick
            // instead.
            try {
                clientSocket.tcpNoDelay = true
                clientSocket.keepAlive = true
                clientSocket.soTimeout = 0
            } catch (_: Throwable) {}

            // A null result means no channel produced a socket; the client is reset rather than
            // left hanging.
            val acquired = acquireUpstreamSocket(generation, epoch) ?: run {
                closeWithTcpRst(clientSocket)
                return
            }
            val upstreamSocket = acquired.socket
            trackedUpstream = upstreamSocket

            try {
                upstreamSocket.tcpNoDelay = true
                upstreamSocket.keepAlive = true
                upstreamSocket.soTimeout = 0
            } catch (_: Throwable) {}

            val channel = acquired.channel
            // The acquisition might have taken a socket just before its channel was aborted, so
            // the epoch is checked again.
            if (!isCurrentChannel(generation, epoch, channel, acquired.channelEpoch)) {
                closeWithTcpRst(upstreamSocket)
                closeWithTcpRst(clientSocket)
                return
            }

            // The third check follows publication: an abort that scanned activeSessions just
            // before the put would have missed this session, so it is caught here instead.
            val sessionId = sessionSeq.getAndIncrement()
            val session = ActivePipeSession(sessionId, channel, clientSocket, upstreamSocket)
            activeSessions[sessionId] = session
            trackedSessionId = sessionId
            if (!isCurrentChannel(generation, epoch, channel, acquired.channelEpoch)) {
                activeSessions.remove(sessionId)
                closeWithTcpRst(upstreamSocket)
                closeWithTcpRst(clientSocket)
                return
            }
            // Pushes the new session count to the manager before the pumps start.
            syncTelemetryToManager()

            // Launched in ioScope, not as a child of this coroutine, so it ends only when the
            // upstream input ends or fails; join below waits for it.
            val upstreamToClientJob = ioScope.launch {
                try {
                    val upstreamIn = upstreamSocket.getInputStream()
                    val clientOut = clientSocket.getOutputStream()
                    val rxCounter = if (channel == RadioChannelType.WIFI) wifiRxBytes else cellRxBytes

                    pumpStream(
                        input = upstreamIn, output = clientOut,
                        globalCounter = rxCounter, sessionCounter = session.sessionRxBytes,
                        lastActivityMs = session.lastRxMs, segmentFirstTlsHello = false,
                        onFirstBytesReceived = {
                            // Первые байты от upstream пришли — канал рабочий, сбрасываем накопленные страйки.
                            clearChannelStallState(channel)
                        }
                    )
                } catch (_: Exception) {
                } finally {
                    // Half-closes toward the local client so it sees end of stream, while the
                    // other direction can still carry data.
                    runCatching { clientSocket.shutdownOutput() }
                }
            }

            // Blocks this coroutine until the client stops sending or a socket fails; only this
            // direction may segment a TLS hello.
            try {
                val clientIn = clientSocket.getInputStream()
                val upstreamOut = upstreamSocket.getOutputStream()
                val txCounter = if (channel == RadioChannelType.WIFI) wifiTxBytes else cellTxBytes

                pumpStream(
                    input = clientIn, output = upstreamOut,
                    globalCounter = txCounter, sessionCounter = session.sessionTxBytes,
                    lastActivityMs = session.lastTxMs, segmentFirstTlsHello = fragmentInitialTlsHello
                )
            } catch (_: Exception) {
            } finally {
                // Half-closes toward the relay so it sees end of stream from the client.
                runCatching { upstreamSocket.shutdownOutput() }
            }

            // Waits for the reply direction to finish before the finally block closes both
            // sockets.
            upstreamToClientJob.join()
        } finally {
            // The remove does nothing if an abort already removed the session; sockets are closed
            // normally here, while abort paths use RST.
            trackedSessionId?.let { activeSessions.remove(it) }
            trackedUpstream?.let { runCatching { it.close() } }
            runCatching { clientSocket.close() }
            syncTelemetryToManager()
        }
    }

    // Blocking copy loop that ends on end of stream, on a zero read or on any read or write error,
    // without rethrowing. Counters and the activity time are updated only after a successful
    // write, so they count delivered bytes.
    private fun pumpStream(
        input: InputStream,
        output: OutputStream,
        globalCounter: AtomicLong,
        sessionCounter: AtomicLong,
        lastActivityMs: AtomicLong,
        segmentFirstTlsHello: Boolean = false,
        onFirstBytesReceived: (() -> Unit)? = null
    ) {
        // One 64 KiB buffer per direction, reused for each read.
        val buf = ByteArray(65536)
        var isFirstWrite = true
        while (true) {
            val read = try {
                input.read(buf)
            } catch (_: Exception) {
                break
            }
            // read returns -1 at end of stream; 0 is treated the same way and also ends the loop.
            if (read <= 0) break
            
            try {
                // Only the first chunk triggers the callback and a flush; later chunks are written
                // without an explicit flush.
                if (isFirstWrite) {
                    onFirstBytesReceived?.invoke()
                    // Первая порция: TLS-запись рукопожатия (0x16 0x03) при необходимости дробится на сегменты.
                    val isTlsClientHello = read >= 64 && buf[0] == 0x16.toByte() && buf[1] == 0x03.toByte()
                    // Segmenting needs both the flag and a first chunk of at least 64 bytes that
                    // starts with the two checked bytes; anything else is written in one piece.
                    if (segmentFirstTlsHello && isTlsClientHello) {
                        writeTlsHelloSegmented(output, buf, read)
                    } else {
                        output.write(buf, 0, read)
                        output.flush()
                    }
                    isFirstWrite = false
                } else {
                    output.write(buf, 0, read)
                }
                // Global and session counters are increased separately, so a reader may briefly
                // see one updated without the other.
                globalCounter.addAndGet(read.toLong())
                sessionCounter.addAndGet(read.toLong())
                lastActivityMs.set(SystemClock.elapsedRealtime())
            } catch (_: Exception) {
                break
            }
        }
    }

    // Writes the first chunk in fixed, individually flushed pieces with a 2 ms blocking sleep
    // between them, then sends the rest in pieces of up to 240 bytes. Example: 300 bytes are sent
    // as 2, 17, 29, 45 and 96 (189 bytes), then 111 bytes in a single piece.
    private fun writeTlsHelloSegmented(output: OutputStream, buf: ByteArray, totalLen: Int) {
        val segmentSizes = intArrayOf(2, 17, 29, 45, 96)
        var offset = 0
        for (i in segmentSizes.indices) {
            val size = segmentSizes[i]
            if (offset >= totalLen) break
            val toWrite = minOf(size, totalLen - offset)
            output.write(buf, offset, toWrite)
            output.flush()
            offset += toWrite
            // No sleep after the last piece: for a 100-byte chunk the fifth piece is only 7 bytes
            // and ends the write.
            if (offset < totalLen) Thread.sleep(2)
        }
        // The tail loop flushes after each piece but does not sleep.
        if (offset < totalLen) {
            val chunkSize = 240
            while (offset < totalLen) {
                val toWrite = minOf(chunkSize, totalLen - offset)
                output.write(buf, offset, toWrite)
                output.flush()
                offset += toWrite
            }
        }
    }

    // Counts sessions per channel and sends both channels' counters, queue sizes, weights and
    // speeds to the manager; nothing happens without a manager.
    private fun syncTelemetryToManager() {
        val manager = multiNetworkManager ?: return
        var wifiSessions = 0
        var cellSessions = 0
        activeSessions.values.forEach { if (it.channel == RadioChannelType.WIFI) wifiSessions++ else cellSessions++ }
        manager.updateBridgeStats(RadioChannelType.WIFI, wifiRxBytes.get(), wifiTxBytes.get(), wifiSessions, wifiPreWarmed.size, wifiWeightPercent, wifiSpeedMbps, wifiPeakMbps, managerSessionId)
        manager.updateBridgeStats(RadioChannelType.CELLULAR, cellRxBytes.get(), cellTxBytes.get(), cellSessions, cellPreWarmed.size, cellWeightPercent, cellSpeedMbps, cellPeakMbps, managerSessionId)
    }

    // Empties the queue one entry at a time with RST until poll returns null.
    private fun drainQueueWithRst(queue: ConcurrentLinkedQueue<PreWarmedEntry>) {
        while (true) closeWithTcpRst((queue.poll() ?: break).socket)
    }

    // SO_LINGER on with a zero timeout makes close send a TCP RST and drop unsent data instead of
    // a normal FIN; errors from either step are ignored.
    private fun closeWithTcpRst(socket: Socket) {
        runCatching { socket.setSoLinger(true, 0) }
        runCatching { socket.close() }
    }
}
