package app.kernel

import com.altatix.client.Json
import com.altatix.jupyter.ChannelMessage
import com.altatix.jupyter.JupyterMessage
import com.altatix.jupyter.KernelChannel
import java.security.MessageDigest
import java.time.Instant
import java.util.HexFormat
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.withTimeoutOrNull
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode

/**
 * A kernel's side of the Jupyter wire protocol over [transport]: each message signed with
 * HMAC-SHA256 under [key], and each one that arrives checked, then handed to the request it
 * answers. Messages on iopub that no open request claims go to [messages].
 */
class JupyterChannel(private val transport: SocketTransport, key: String) {
    private val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA256")) }
    private val session = UUID.randomUUID().toString()
    private val requests = ConcurrentHashMap<String, KernelRequest>()
    private val replies = ConcurrentHashMap<String, CompletableDeferred<JupyterMessage>>()
    /** The ids of the kernel info requests that [awaitMessage] sent; their iopub messages are its own. */
    private val handshakes = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var iopubSeen = false
    private val broadcast = MutableSharedFlow<ChannelMessage>(
        extraBufferCapacity = 4096,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** The kernel's iopub messages that answer no open request. */
    val messages: Flow<ChannelMessage> = broadcast

    fun open() = transport.open(::receive)

    fun close() {
        transport.close()
        requests.values.forEach { it.end() }
    }

    /**
     * Asks for the kernel's info until it answers and its iopub messages arrive too, and returns
     * the reply; null when that takes longer than [timeout].
     */
    suspend fun awaitMessage(timeout: Duration): JupyterMessage? {
        val reply = CompletableDeferred<JupyterMessage>()
        try {
            return withTimeoutOrNull(timeout) {
                var answer: JupyterMessage? = null
                while (answer == null || !iopubSeen) {
                    val id = newId()
                    handshakes += id
                    replies[id] = reply
                    send(KernelChannel.SHELL, id, "kernel_info_request", Json.mapper.createObjectNode())
                    answer = withTimeoutOrNull(500.milliseconds) { reply.await() }
                }
                answer
            }
        } finally {
            handshakes.forEach { replies.remove(it) }
        }
    }

    /** Asks the kernel to interrupt its run; true when it answered, unless its status is "error". */
    suspend fun requestInterrupt(timeout: Duration): Boolean =
        control("interrupt_request", Json.mapper.createObjectNode(), timeout)
            ?.let { JupyterMessage.stringField(it.content, "status") != "error" } ?: false

    /** Asks the kernel to shut down, and waits for its answer at most [timeout]. */
    suspend fun requestShutdown(timeout: Duration) {
        control("shutdown_request", Json.mapper.createObjectNode().put("restart", false), timeout)
    }

    fun execute(
        code: String,
        silent: Boolean = false,
        storeHistory: Boolean = true,
        userExpressions: Map<String, String> = emptyMap(),
        allowStdin: Boolean = false,
    ): KernelRequest {
        val content = Json.mapper.createObjectNode()
            .put("code", code)
            .put("silent", silent)
            .put("store_history", storeHistory)
            .put("allow_stdin", allowStdin)
            .put("stop_on_error", true)
        val expressions = content.putObject("user_expressions")
        userExpressions.forEach { (name, expression) -> expressions.put(name, expression) }
        return request("execute_request", content, expectsReply = true)
    }

    /** Sends [data] to the kernel's comm [commId]; the kernel gives no reply, only its iopub messages. */
    fun widget(commId: String, data: JsonNode): KernelRequest {
        val content = Json.mapper.createObjectNode().put("comm_id", commId)
        content.set("data", data)
        return request("comm_msg", content, expectsReply = false)
    }

    private fun request(type: String, content: ObjectNode, expectsReply: Boolean): KernelRequest {
        val id = newId()
        val request = KernelRequest(id, expectsReply) { requests.remove(id) }
        requests[id] = request
        send(KernelChannel.SHELL, id, type, content)
        return request
    }

    private suspend fun control(type: String, content: ObjectNode, timeout: Duration): JupyterMessage? {
        val id = newId()
        val reply = CompletableDeferred<JupyterMessage>()
        replies[id] = reply
        return try {
            send(KernelChannel.CONTROL, id, type, content)
            withTimeoutOrNull(timeout) { reply.await() }
        } finally {
            replies.remove(id)
        }
    }

    private fun newId() = UUID.randomUUID().toString()

    private fun send(channel: KernelChannel, id: String, type: String, content: ObjectNode) {
        val header = Json.mapper.createObjectNode()
            .put("msg_id", id)
            .put("session", session)
            .put("username", "kernel")
            .put("date", Instant.now().toString())
            .put("msg_type", type)
            .put("version", "5.3")
        val parts = listOf(header, Json.mapper.createObjectNode(), Json.mapper.createObjectNode(), content)
            .map { Json.mapper.writeValueAsBytes(it) }
        transport.send(channel, listOf(DELIMITER, sign(parts)) + parts)
    }

    private fun sign(parts: List<ByteArray>): ByteArray = synchronized(mac) {
        parts.forEach { mac.update(it) }
        HexFormat.of().formatHex(mac.doFinal()).toByteArray()
    }

    private fun receive(channel: KernelChannel, frames: List<ByteArray>) {
        val at = frames.indexOfFirst { it.contentEquals(DELIMITER) }
        if (at < 0 || frames.size < at + 6) return
        val parts = frames.subList(at + 2, at + 6)
        // A message whose signature does not match the key is dropped.
        if (!MessageDigest.isEqual(frames[at + 1], sign(parts))) return
        val header = Json.mapper.readTree(parts[0])
        val message = JupyterMessage(
            type = JupyterMessage.stringField(header, "msg_type"),
            parentId = JupyterMessage.stringField(Json.mapper.readTree(parts[1]), "msg_id"),
            content = Json.mapper.readTree(parts[3]),
        )
        if (channel == KernelChannel.IOPUB) {
            iopubSeen = true
            if (message.parentId in handshakes) return
        } else replies[message.parentId]?.let { reply ->
            reply.complete(message)
            return
        }
        val request = requests[message.parentId]
        when {
            request != null -> request.deliver(ChannelMessage(channel, message))
            channel == KernelChannel.IOPUB -> broadcast.tryEmit(ChannelMessage(channel, message))
        }
    }

    private companion object {
        val DELIMITER = "<IDS|MSG>".toByteArray()
    }
}

/**
 * One request to the kernel and what answers it. [messages] ends once the shell reply (where
 * one is expected) and the kernel's idle status for the request have both come.
 */
class KernelRequest internal constructor(
    private val id: String,
    expectsReply: Boolean,
    private val onClose: () -> Unit,
) {
    private val queue = Channel<ChannelMessage>(Channel.UNLIMITED)
    private var replied = !expectsReply
    private var idle = false

    val messages: Flow<ChannelMessage> = queue.receiveAsFlow()

    fun id(): String = id

    internal fun deliver(message: ChannelMessage) {
        queue.trySend(message)
        if (message.channel == KernelChannel.SHELL) replied = true
        if (message.channel == KernelChannel.IOPUB && message.message.type == "status" &&
            JupyterMessage.stringField(message.message.content, "execution_state") == "idle"
        ) idle = true
        if (replied && idle) close()
    }

    internal fun end() {
        queue.close()
    }

    fun close() {
        end()
        onClose()
    }
}
