package ru.dratelin.vpn.core

import android.net.Network
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * One job per endpoint; awaitAll waits for all and fails if any job throws.
 */
internal suspend fun CloudSyncRepository.pingAllGroups(
    scope: CoroutineScope,
    groupedEndpoints: LinkedHashMap<EndpointKey, List<VlessProfile>>,
    runId: Long,
    pendingUpdates: ConcurrentHashMap<String, Int>,
    completedCount: AtomicInteger,
    aliveCount: AtomicInteger,
    totalProfiles: Int,
    targetGroup: String,
    physicalNetworks: List<Network>,
    dnsCache: ConcurrentHashMap<String, CompletableDeferred<InetAddress>>,
    lastFlushMs: AtomicLong
) = groupedEndpoints.entries.map { (endpoint, profilesForEndpoint) ->
    scope.async(pingDispatcher) {
        pingEndpoint(
            runId = runId,
            profilesForEndpoint = profilesForEndpoint,
            endpoint = endpoint,
            pendingUpdates = pendingUpdates,
            completedCount = completedCount,
            aliveCount = aliveCount,
            totalProfiles = totalProfiles,
            targetGroup = targetGroup,
            physicalNetworks = physicalNetworks,
            dnsCache = dnsCache,
            lastFlushMs = lastFlushMs
        )
    }
}.awaitAll()

private suspend fun CloudSyncRepository.pingEndpoint(
    runId: Long,
    profilesForEndpoint: List<VlessProfile>,
    endpoint: EndpointKey,
    pendingUpdates: ConcurrentHashMap<String, Int>,
    completedCount: AtomicInteger,
    aliveCount: AtomicInteger,
    totalProfiles: Int,
    targetGroup: String,
    physicalNetworks: List<Network>,
    dnsCache: ConcurrentHashMap<String, CompletableDeferred<InetAddress>>,
    lastFlushMs: AtomicLong
) {
    // Acquired before try, so finally releases only a permit actually taken, including on early
    // returns.
    pingSemaphore.acquire()
    try {
        // A newer sweep has started; drop this one's work.
        if (pingRunSeq.get() != runId) return
        // first() throws on an empty group; this profile's address stands for all.
        val representative = profilesForEndpoint.first()
        val host = representative.address.trim()
        val port = endpoint.port
        val latencyMs = endpointPingerForTest?.invoke(host, port) ?: run {
            val resolved = resolveHostCached(host, physicalNetworks, dnsCache)
            measureEndpointTcpPingMs(host, port, resolved, physicalNetworks)
        }
        // Re-checked after the slow ping so a superseded sweep records nothing.
        if (pingRunSeq.get() != runId) return

        for (profile in profilesForEndpoint) {
            pendingUpdates[profile.id] = latencyMs
        }
        // Counts profiles, not endpoints: three profiles on one endpoint add 3.
        val done = completedCount.addAndGet(profilesForEndpoint.size)
        // Only positive latency counts as alive; otherwise the current total is reported.
        val alive = if (latencyMs > 0) aliveCount.addAndGet(profilesForEndpoint.size) else aliveCount.get()
        // Checked again so a stale sweep never overwrites newer progress.
        if (pingRunSeq.get() != runId) return
        _pingProgress.value = PingProgressState(
            inProgress = true,
            completed = done.coerceAtMost(totalProfiles),
            total = totalProfiles,
            alive = alive,
            targetGroup = targetGroup
        )
        flushPending(pendingUpdates, lastFlushMs, this, force = false)
    } finally {
        pingSemaphore.release()
    }
}
