package ru.dratelin.vpn.core

import java.net.Socket

/**
 * Passes the accepted socket straight to handlePacClient with no added handling.
 */
private suspend fun HotspotShareManager.runPacClient(client: Socket) {
            handlePacClient(client)
        }
