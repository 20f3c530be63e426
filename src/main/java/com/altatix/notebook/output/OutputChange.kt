/*
 * Three kinds of change to a list of JSON output nodes: replacing the node at an index, an edit
 * with name, offset and text, or resetting every output.
 */
package com.altatix.notebook.output

import tools.jackson.databind.node.ObjectNode

sealed interface OutputChange {

    data class Replaced(
        val index: Int,
        val output: ObjectNode,
    ) : OutputChange

    data class Edited(
        val index: Int,
        val name: String,
        val at: Int,
        val text: String,
    ) : OutputChange

    data class Reset(
        val outputs: List<ObjectNode>,
    ) : OutputChange
}
