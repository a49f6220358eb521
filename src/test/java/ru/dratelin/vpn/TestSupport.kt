package ru.dratelin.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.ServerSocket
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import ru.dratelin.vpn.core.CloudSyncRepository
import standin.CloudStandIn

/** Test helpers: fresh repository singleton per test, the cloud stand-in, a local TUN for the host. */
object TestSupport {
    const val VLESS = "vless://11111111-2222-3333-4444-555555555555@127.0.0.1:%d?security=none&type=tcp#%s"

    fun vless(port: Int, name: String) = VLESS.format(port, name)

    fun resetRepository() {
        CloudSyncRepository::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /** A port that nothing listens on. */
    fun closedPort(): Int = ServerSocket(0).use { it.localPort }

    val cloud: CloudStandIn by lazy { CloudStandIn(keyStore = File("stubs/cloud-stand-in.p12")).start() }
}

/** The host's part of VpnService.Builder.establish(): a descriptor that is not a real TUN. */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]
}
