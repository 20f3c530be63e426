package com.altatix.client.response

/** The kernel of one notebook: its status, the Python it runs, and the fix offered when it cannot start. */
data class KernelStateResponse(
    val status: String,
    val python: String? = null,
    val version: String? = null,
    val why: String? = null,
    val manager: String? = null,
    val message: String? = null,
    val fix: FixResponse? = null,
)
