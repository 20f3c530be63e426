/*
 * Tracks one cell's execution within a run as mutable state starting at "queued", and projects its
 * identity, state, count and timestamps into a CellRunResponse.
 */
package app.kernel

import com.altatix.client.response.CellRunResponse

class CellRunRecord(val runId: String, val cellId: String, val index: Int) {
    var state: String = "queued"
    var executionCount: Int? = null
    var startedAt: Long? = null
    var finishedAt: Long? = null
    var reply: String? = null
    var errorSummary: String? = null
    var interrupted = false
    val outputs = OutputBuffer()
    var notify: CellResultWriter = CellResultWriter.initial()
    /**
     * Any state string other than "queued" or "running" makes the record inactive.
     */
    val active: Boolean get() = state == "queued" || state == "running"
    fun toResponse() = CellRunResponse(
        cellId, runId, index,
        state, executionCount, startedAt, finishedAt,
    )
}
