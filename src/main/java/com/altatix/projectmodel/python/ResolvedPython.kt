package com.altatix.projectmodel.python

import com.altatix.projectmodel.python.manager.PythonManager
import java.nio.file.Path

/**
 * A project's Python: its interpreter and version, or null and [why] not; the [manager] its
 * files name; how that manager makes the environment; and the environment's folder.
 */
data class ResolvedPython(
    val python: Path?,
    val version: String?,
    val why: String?,
    val manager: PythonManager,
    val sync: PythonSync?,
    val environment: Path?,
)

/** The command that makes a project's environment: a shell [script], or else its [words]. */
data class PythonSync(val script: String? = null, val words: List<String> = emptyList())
