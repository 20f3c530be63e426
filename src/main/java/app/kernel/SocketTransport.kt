/*
 * Owns one ZeroMQ socket per kernel channel on a single daemon thread, bridging it to any caller
 * through a queue. That thread loops: it drains queued sends, polls for 10 ms, then reads every
 * waiting multipart message and hands its frames to the receiver.
 */
package app.kernel

import com.altatix.jupyter.ConnectionInfo
import com.altatix.jupyter.KernelChannel
import java.util.concurrent.LinkedBlockingQueue
import org.zeromq.SocketType
import org.zeromq.ZContext
import org.zeromq.ZMQ

/**
 * The ZeroMQ sockets to one kernel. A ZeroMQ socket may be used by one thread only, so one
 * thread owns them all: it sends what [send] queued and hands each message that arrives,
 * as its frames, to the receiver given to [open].
 */
class SocketTransport(private val info: ConnectionInfo) {
    /**
     * Lets any thread call send; only the socket thread takes from it.
     */
    private val outgoing = LinkedBlockingQueue<Pair<KernelChannel, List<ByteArray>>>()
    /**
     * Volatile, so the socket thread sees close's write and leaves its loop.
     */
    @Volatile private var running = false
    private var thread: Thread? = null

    fun open(receive: (KernelChannel, List<ByteArray>) -> Unit) {
        running = true
        // Daemon, so a transport left open does not keep the JVM running.
        thread = Thread({ serve(receive) }, "jupyter-sockets").apply {
            isDaemon = true
            start()
        }
    }

    fun send(channel: KernelChannel, frames: List<ByteArray>) {
        outgoing.add(channel to frames)
    }

    /**
     * Waits at most 2 s; the loop notices within one 10 ms poll.
     */
    fun close() {
        running = false
        thread?.join(2_000)
    }

    private fun serve(receive: (KernelChannel, List<ByteArray>) -> Unit) {
        ZContext().use { context ->
            val sockets = KernelChannel.entries.associateWith { channel ->
                context.createSocket(if (channel == KernelChannel.IOPUB) SocketType.SUB else SocketType.DEALER).apply {
                    // Zero linger keeps closing the context from waiting on unsent messages.
                    linger = 0
                    if (channel == KernelChannel.IOPUB) subscribe(ZMQ.SUBSCRIPTION_ALL)
                    connect(info.address(channel))
                }
            }
            val poller = context.createPoller(sockets.size)
            // Keeps the registration order, because pollin(i) names sockets by that index.
            val order = sockets.keys.toList()
            order.forEach { poller.register(sockets.getValue(it), ZMQ.Poller.POLLIN) }
            while (running && !Thread.currentThread().isInterrupted) {
                while (true) {
                    val (channel, frames) = outgoing.poll() ?: break
                    val socket = sockets.getValue(channel)
                    // SNDMORE on every frame but the last, so the frames leave as one multipart
                    // message.
                    frames.forEachIndexed { i, frame -> socket.send(frame, if (i < frames.size - 1) ZMQ.SNDMORE else 0) }
                }
                // The timeout brings the loop back to the outgoing queue at least every 10 ms.
                if (poller.poll(10) <= 0) continue
                order.forEachIndexed { i, channel ->
                    if (!poller.pollin(i)) return@forEachIndexed
                    val socket = sockets.getValue(channel)
                    while (true) {
                        // DONTWAIT drains every message already waiting and gives null when none
                        // is left.
                        val first = socket.recv(ZMQ.DONTWAIT) ?: break
                        val frames = mutableListOf(first)
                        while (socket.hasReceiveMore()) frames.add(socket.recv())
                        // An exception in the receiver is dropped, so it cannot end the socket
                        // thread.
                        runCatching { receive(channel, frames) }
                    }
                }
            }
            poller.close()
        }
    }
}
