package com.altatix.jupyter

import com.altatix.client.Json
import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.HexFormat

/** Where a kernel listens, on this machine's loopback address, and the key that signs its messages. */
class ConnectionInfo(
    val ip: String,
    val ports: Map<KernelChannel, Int>,
    val heartbeatPort: Int,
    val key: String,
) {
    /** The address of [channel]'s socket. */
    fun address(channel: KernelChannel): String = "tcp://$ip:${ports.getValue(channel)}"

    /** The connection file's text. */
    fun json(): String = Json.mapper.writeValueAsString(
        mapOf(
            "transport" to "tcp",
            "ip" to ip,
            "shell_port" to ports[KernelChannel.SHELL],
            "iopub_port" to ports[KernelChannel.IOPUB],
            "stdin_port" to ports[KernelChannel.STDIN],
            "control_port" to ports[KernelChannel.CONTROL],
            "hb_port" to heartbeatPort,
            "signature_scheme" to "hmac-sha256",
            "key" to key,
        )
    )

    companion object {
        /** Free loopback ports and a random key. */
        fun fresh(): ConnectionInfo {
            val loopback = InetAddress.getLoopbackAddress()
            // All sockets stay open until every port is chosen, so no two channels get one port.
            val sockets = List(KernelChannel.entries.size + 1) { ServerSocket(0, 1, loopback) }
            val ports = sockets.map { it.localPort }
            sockets.forEach { it.close() }
            val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
            return ConnectionInfo(
                loopback.hostAddress,
                KernelChannel.entries.zip(ports).toMap(),
                ports.last(),
                HexFormat.of().formatHex(key),
            )
        }
    }
}
