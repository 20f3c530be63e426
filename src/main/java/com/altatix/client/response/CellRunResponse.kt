package com.altatix.client.response

/** One run of a cell: its state is "queued", "running", "done", "error", "interrupted", "aborted" or "dead". */
data class CellRunResponse(
    val cell: String,
    val run: String,
    val index: Int,
    val state: String,
    val executionCount: Int?,
    val startedAt: Long?,
    val finishedAt: Long?,
)
