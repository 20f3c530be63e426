package app.kernel

import com.altatix.client.response.CellRunResponse

class CellRunRecord(val cellId: String, val code: String, val index: Int) {
    var state: String = "queued"
    var count: Int? = null
    var started: Long? = null
    var ended: Long? = null
    var reply: String? = null
    var channel: String? = null
    var finished = false
    val outputBuffer = OutputBuffer()
    var handler: CellResultWriter = CellResultWriter.initial()
    /**
     * Only "queued" and "running" count as active; any other state string, including an unknown
     * one, is inactive.
     */
    val isActive: Boolean get() = state == "queued" || state == "running"
    fun toResponse() = CellRunResponse(
        cellId, code, index,
        state, count, started, ended,
    )
}
