/*
 * Immutable value holding an optional Python command, a working directory, environment variables,
 * a kernel state, a project directory and an optional fix response.
 */
package com.altatix.notebook.kernel

import com.altatix.client.response.FixResponse
import com.altatix.client.response.KernelStateResponse
import java.nio.file.Path

data class KernelPlan(
    val python: List<String>?,
    val workDir: Path,
    val environment: Map<String, String>,
    val state: KernelStateResponse,
    val projectDir: String,
    val missing: FixResponse? = null,
)
