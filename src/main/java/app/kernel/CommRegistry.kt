package app.kernel

import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.JsonNodeFactory
import tools.jackson.databind.node.ObjectNode

/**
 * The `comm_open`/`comm_msg`/`comm_close` bookkeeping behind jupyter-widgets:
 * applies peer messages to per-comm widget states and applies output messages
 * through a per-comm [OutputBuffer]. Returns the resulting state each caller
 * needs to publish.
 *
 * Not synchronized; guard shared registries externally.
 */
class CommRegistry(private val maxComms: Int = DEFAULT_MAX_COMMS) {
    /** Per-comm latest state. */
    private val commStates = LinkedHashMap<String, ObjectNode>()

    /** Widget message id → the comm_id it was opened for, for output routing. */
    private val msgOwners = HashMap<String, String>()

    /** Per-comm output accumulators, created lazily when the comm's first output turns up. */
    private val outputsByComm = HashMap<String, OutputBuffer>()

    /** Snapshot of all known comm states, keyed by comm_id. */
    val comms: Map<String, ObjectNode>
        get() = commStates.toMap()

    fun hasComm(commId: String): Boolean = commStates.containsKey(commId)

    /**
     * Applies a [msgType] message [msg] to the comm registry.
     * Returns the comm that changed and its new state, or null when the
     * message was irrelevant (unknown comm, irrelevant target, malformed, etc.).
     */
    fun handleComm(msgType: String, msg: JsonNode): Pair<String, ObjectNode?>? {
        val commId = OutputNodes.getString(msg, "comm_id")
        // Messages with a missing or empty comm_id are ignored.
        if (commId.isEmpty()) return null
        val content = msg.path("data")
        return when (msgType) {
            "comm_open" -> {
                if (OutputNodes.getString(msg, "target_name") != "jupyter.widget") return null
                // An open without an object `state` is ignored. The state is deep-copied so the
                // caller's message stays independent of the stored state.
                val state = (content.path("state") as? ObjectNode)?.deepCopy() ?: return null
                // Removing first makes a reopened id the newest in insertion order, so eviction
                // takes the oldest opened comms.
                removeComm(commId) // Replace a reopened comm, then evict the oldest comms.
                commStates[commId] = state
                while (commStates.size > maxComms) removeComm(commStates.keys.first())
                trackMessage(commId, state)
                commId to state
            }

            "comm_msg" -> {
                val state = commStates[commId] ?: return null
                when (OutputNodes.getString(content, "method")) {
                    "update", "echo_update" -> {
                        // The merge is shallow: each top-level key is replaced whole, never merged
                        // into.
                        content.path("state").properties().forEach { (key, value) ->
                            state.set(key, value.deepCopy())
                        }
                        // A state carrying `outputs` replaces them: drop the buffer
                        // built on the old ones; a new buffer re-seeds from this state.
                        if (content.path("state").has("outputs")) outputsByComm.remove(commId)
                        // An update may carry a new `msg_id`, so output routing is remapped.
                        trackMessage(commId, state)
                        // This returns the stored node itself, not a copy.
                        commId to state
                    }

                    else -> null
                }
            }

            "comm_close" -> {
                if (!commStates.containsKey(commId)) return null
                removeComm(commId)
                commId to null
            }

            else -> null
        }
    }

    /**
     * Applies [state] to comm [commId] as a `comm_msg` update.
     * Returns the comm's new state, or null when the comm is unknown.
     */
    fun applyUpdate(commId: String, state: JsonNode): ObjectNode? {
        // The update goes through handleComm so it follows the same merge and routing rules as a
        // peer `comm_msg`.
        val msg = FACTORY.objectNode().put("comm_id", commId)
        msg.putObject("data").put("method", "update").set("state", state.deepCopy())
        return handleComm("comm_msg", msg)?.second
    }

    /**
     * Applies an output message [msgType] for the widget message [msgId].
     * Returns the output model comm that changed and its new state, or null when
     * the message targets no known output widget.
     */
    fun handleOutput(msgId: String, msgType: String, msg: JsonNode): Pair<String, ObjectNode>? {
        if (msgId.isEmpty()) return null
        // Only ids mapped by trackMessage route output; every other id is ignored.
        val commId = msgOwners[msgId] ?: return null
        val state = commStates[commId] ?: return null
        val buffer = outputsByComm.getOrPut(commId) {
            OutputBuffer(4_194_304L).also { created ->
                // Seed from the outputs already in the widget state.
                val seed = state.path("outputs").asSequence().filterIsInstance<ObjectNode>().toList()
                // Seeding goes through addOutput, so existing outputs count against the 4_194_304
                // limit. A seed over that limit gains an overflow notice entry.
                for (output in seed) created.addOutput(output.deepCopy())
            }
        }
        when (msgType) {
            "stream" -> buffer.appendStream(
                OutputNodes.getString(msg, "name").ifEmpty { "stdout" },
                OutputNodes.getString(msg, "text"),
            )
            "display_data" -> buffer.addOutput(OutputNodes.createDisplayData(msg))
            "execute_result" -> buffer.addOutput(OutputNodes.createExecuteResult(msg))
            "error" -> buffer.addOutput(OutputNodes.createErrorOutput(msg))
            "clear_output" -> buffer.clearOutputs(msg.path("wait").asBoolean(false))
            else -> return null
        }
        // The whole `outputs` array is rebuilt from deep copies after every message, so the state
        // never shares nodes with the buffer.
        val outputs = FACTORY.arrayNode()
        buffer.getOutputs().forEach { outputs.add(it.deepCopy()) }
        state.set("outputs", outputs)
        return commId to state
    }

    /** Drops all comms. */
    fun clear() {
        commStates.clear()
        msgOwners.clear()
        outputsByComm.clear()
    }

    private fun trackMessage(commId: String, state: ObjectNode) {
        // Only OutputModel comms get a msg_id mapping; other widgets never receive output.
        if (OutputNodes.getString(state, "_model_name") != "OutputModel") return

        // Drop earlier message ids mapped to this comm, then map its current one.
        msgOwners.values.removeIf { it == commId }
        val msgId = OutputNodes.getString(state, "msg_id")
        if (msgId.isNotEmpty()) msgOwners[msgId] = commId
    }

    private fun removeComm(commId: String) {
        commStates.remove(commId)
        outputsByComm.remove(commId)
        msgOwners.values.removeIf { it == commId }
    }

    private companion object {
        private const val DEFAULT_MAX_COMMS = 4096
        private val FACTORY: JsonNodeFactory = JsonNodeFactory.instance
    }
}
