package com.altatix.jupyter

import tools.jackson.databind.JsonNode

/** One message of the Jupyter protocol: its [type], its own [id], the id of the request it answers, and its [content]. */
data class JupyterMessage(
    val type: String,
    val parentId: String,
    val content: JsonNode,
    val id: String = "",
) {
    companion object {
        /** The string under [key] in [node], or "" when absent or not a string. */
        fun stringField(node: JsonNode, key: String): String {
            val value = node.path(key)
            return if (value.isString) value.stringValue() else ""
        }
    }
}
