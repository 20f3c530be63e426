package com.altatix.process

import java.nio.file.Path

/** A process to start: its [command], the folder it runs in, the variables added to its environment. */
data class ProcessSpec(
    val command: List<String>,
    val cwd: Path? = null,
    val environment: Map<String, String> = emptyMap(),
    val mergeErrors: Boolean = false,
)
