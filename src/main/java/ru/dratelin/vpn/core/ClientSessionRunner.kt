/*
 * Passes a client socket, generation and session epoch unchanged to the bridge's connection
 * handler.
 */
package ru.dratelin.vpn.core

import java.net.Socket

suspend fun runClientSession(bridge: DualPathBridge, client: Socket, generation: Long, sessionEpoch: Long) {
    bridge.handleClientConnection(client, generation, sessionEpoch)
}
