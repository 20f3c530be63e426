/*
 * Defines a closed set of notebook change events, each a data class pairing a sequence number with
 * the fields for one kind of change and a fixed type string. Because the interface is sealed, a
 * when over NotebookEvent can cover every case without an else branch.
 */
package com.altatix.notebook

import com.altatix.client.response.CellRunResponse
import com.altatix.client.response.KernelStateResponse
import com.altatix.client.response.NotebookVariablesResponse
import tools.jackson.databind.JsonNode

/**
 * A change to a notebook's state. Each event carries a sequence number and a [type] tag
 * naming the kind of change.
 */
sealed interface NotebookEvent {
    /** Sequence number of the event. */
    val seq: Long

    /**
     * Each subclass sets this to its own constant string. Since it is declared in the class body,
     * it is left out of the data-class equals, hashCode, toString and copy.
     */
    val type: String

    data class KernelChanged(override val seq: Long, val kernel: KernelStateResponse) : NotebookEvent {
        override val type = "kernel"
    }

    data class RunChanged(override val seq: Long, val run: CellRunResponse) : NotebookEvent {
        override val type = "run"
    }

    data class OutputsSet(
        override val seq: Long,
        val run: String,
        val cell: String,
        val outputs: List<JsonNode>,
    ) : NotebookEvent {
        override val type = "outputs"
    }

    /**
     * Unlike OutputsSet, this carries one output and its index rather than a whole list.
     */
    data class OutputSet(
        override val seq: Long,
        val run: String,
        val cell: String,
        val index: Int,
        val output: JsonNode,
    ) : NotebookEvent {
        override val type = "output"
    }

    data class StreamEdited(
        override val seq: Long,
        val run: String,
        val cell: String,
        val index: Int,
        val name: String,
        val at: Int,
        val text: String,
    ) : NotebookEvent {
        override val type = "stream"
    }

    /**
     * Because state is nullable, an event can name a model without carrying any state for it.
     */
    data class WidgetChanged(
        override val seq: Long,
        val model: String,
        val state: JsonNode?,
    ) : NotebookEvent {
        override val type = "widget"
    }

    data class VariablesChanged(
        override val seq: Long,
        val variables: NotebookVariablesResponse,
    ) : NotebookEvent {
        override val type = "variables"
    }

    /**
     * When callers omit variables, it takes a NotebookVariablesResponse built with no arguments.
     */
    data class Snapshot(
        override val seq: Long,
        val kernel: KernelStateResponse,
        val runs: List<RunWithOutputs>,
        val widgets: Map<String, JsonNode>,
        val variables: NotebookVariablesResponse = NotebookVariablesResponse(),
    ) : NotebookEvent {
        override val type = "snapshot"
    }

    /**
     * This is not a NotebookEvent, so it has no seq or type; here it is used only as the element
     * type of Snapshot.runs.
     */
    data class RunWithOutputs(
        val run: CellRunResponse,
        val outputs: List<JsonNode>,
    )
}
