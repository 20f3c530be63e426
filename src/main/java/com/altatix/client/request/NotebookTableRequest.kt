package com.altatix.client.request

/** Reads rows [start] to [start] + [count] and columns from [columnStart] of the kernel's variable [name]. */
data class NotebookTableRequest(
    val path: String,
    val name: String,
    val start: Int = 0,
    val count: Int = 100,
    val columnStart: Int = 0,
    val columnCount: Int = 50,
)
