package com.altatix.jupyter

import app.kernel.OutputNodes
import tools.jackson.databind.JsonNode

/** One message of the Jupyter protocol: its [type], the id of the request it answers, and its [content]. */
data class JupyterMessage(
    val type: String,
    val parentId: String,
    val content: JsonNode,
) {
    companion object {
        /** The string under [key] in [node], or "" when absent or not a string. */
        fun stringField(node: JsonNode, key: String): String = OutputNodes.getString(node, key)
    }
}
