package com.altatix.client.response

/** What a fix runner answers for the run it was given under [name]. */
data class RunResponse(val name: String, val exitCode: Int?, val output: String = "")
