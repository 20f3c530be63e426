package app.kernel

import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.JsonNodeFactory
import tools.jackson.databind.node.ObjectNode

/**
 * Pure functions for inspecting and transforming Jupyter output node trees.
 */
internal object OutputNodes {
    private val FACTORY: JsonNodeFactory = JsonNodeFactory.instance

    // --- Constructors ----------------------------------------------------------------

    /** An nbformat stream output node. */
    fun createStreamOutput(name: String, text: String): ObjectNode =
        FACTORY
            .objectNode()
            .put("name", name)
            .put("output_type", "stream")
            .put("text", text)

    /**
     * An nbformat `display_data` output node built from a message's `data` and
     * `metadata`. Both are deep copies, so callers may mutate the result and
     * the input independently.
     */
    fun createDisplayData(msg: JsonNode): ObjectNode =
        FACTORY
            .objectNode()
            .apply {
                // toObjectNode yields a deep copy when the field is an object and an empty object
                // otherwise, so `data` and `metadata` are always objects.
                set("data", msg.path("data").toObjectNode())
                set("metadata", msg.path("metadata").toObjectNode())
                put("output_type", "display_data")
            }

    /** An nbformat `execute_result` output node. */
    fun createExecuteResult(msg: JsonNode): ObjectNode =
        FACTORY
            .objectNode()
            .apply {
                set("data", msg.path("data").toObjectNode())
                // An absent or non-numeric count is written as JSON null rather than omitted, so
                // the key is always present.
                val count = msg.path("execution_count")
                if (count.isNumber) {
                    put("execution_count", count.asInt())
                } else {
                    putNull("execution_count")
                }
                set("metadata", msg.path("metadata").toObjectNode())
                put("output_type", "execute_result")
            }

    /** An nbformat `error` output node. */
    fun createErrorOutput(msg: JsonNode): ObjectNode {
        val traceback = msg.path("traceback")
        return FACTORY
            .objectNode()
            .apply {
                put("ename", getString(msg, "ename"))
                put("evalue", getString(msg, "evalue"))
                put("output_type", "error")
                // The traceback is copied only when it is an array; anything else becomes an empty
                // array.
                set(
                    "traceback",
                    (if (traceback.isArray) traceback else null)?.deepCopy()
                        ?: FACTORY.arrayNode(),
                )
            }
    }

    /**
     * Returns a copy of [output] with its `data` and `metadata` replaced by
     * those of [msg]. The copy leaves [output] untouched.
     */
    fun withDataAndMetadata(output: ObjectNode, msg: JsonNode): ObjectNode =
        output.deepCopy().apply {
            set("data", msg.path("data").toObjectNode())
            set("metadata", msg.path("metadata").toObjectNode())
        }

    // --- Message reads ---------------------------------------------------------------

    /** The `display_id` nested in an IOPub message's `transient` block, if set. */
    fun getDisplayId(msg: JsonNode): String? {
        val displayId = msg.path("transient").path("display_id")
        // A non-string id, such as a number, counts as no id.
        return if (displayId.isString) displayId.stringValue() else null
    }

    // --- Indifferent accessors -------------------------------------------------------

    /** A node's string under [key], or "" when absent or not a string. */
    fun getString(node: JsonNode, key: String): String {
        val value = node.path(key)
        return if (value.isString) value.stringValue() else ""
    }

    /**
     * Weighs an output node: the `text` field, every top-level `data` value,
     * and serialized traceback frames.
     */
    fun getOutputTextLength(output: JsonNode): Long {
        // Lengths are UTF-16 char counts. A non-string `data` value counts by its serialized JSON,
        // so `{"a":1}` weighs 7, and a traceback frame "ab" weighs 4 because of its quotes.
        var length = 0L
        val text = output.path("text")
        if (text.isString) length += text.stringValue().length
        // A missing `data` or `traceback` iterates as empty, so a bare node weighs 0.
        output.path("data").properties().forEach { (_, value) ->
            length += if (value.isString) value.stringValue().length else value.toString().length
        }
        output.path("traceback").forEach { length += it.toString().length }
        return length
    }

    // --- Internals -------------------------------------------------------------------

    private fun JsonNode.toObjectNode(): ObjectNode = (this as? ObjectNode)?.deepCopy() ?: FACTORY.objectNode()
}
