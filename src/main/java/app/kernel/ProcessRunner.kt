package app.kernel

import com.altatix.process.ProcessSpec
import java.io.IOException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

/** A process could not be started. */
class ProcessException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

/** Starts processes. */
open class ProcessRunner {

    /** Starts [spec]; the process lives until it is stopped or exits. */
    open fun start(spec: ProcessSpec, scope: CoroutineScope): KernelProcessHandle {
        val process = launch(spec) {
            redirectErrorStream(spec.mergeErrors)
            if (!spec.mergeErrors) redirectError(ProcessBuilder.Redirect.DISCARD)
        }
        process.outputStream.close()
        return KernelProcessHandle(process)
    }

    /** Runs [spec] to its end, its output dropped, stopping it after [timeout]; answers its exit code. */
    open suspend fun execute(spec: ProcessSpec, timeout: Duration): Int {
        val handle = KernelProcessHandle(launch(spec) {
            redirectOutput(ProcessBuilder.Redirect.DISCARD)
            redirectError(ProcessBuilder.Redirect.DISCARD)
        })
        return withTimeoutOrNull(timeout) { handle.waitForExit() } ?: run {
            handle.stop(1.seconds)
            throw ProcessException("${spec.command.firstOrNull()} did not end within $timeout")
        }
    }

    private fun launch(spec: ProcessSpec, configure: ProcessBuilder.() -> Unit): Process {
        val builder = ProcessBuilder(spec.command).apply(configure)
        spec.cwd?.let { builder.directory(it.toFile()) }
        builder.environment().putAll(spec.environment)
        return try {
            builder.start()
        } catch (e: IOException) {
            throw ProcessException("${spec.command.firstOrNull()} could not be started: ${e.message}", e)
        }
    }
}

/** One line that a process printed. */
data class ProcessLine(val text: String)

/** A started process. */
class KernelProcessHandle(private val process: Process) {
    val pid: Long get() = process.pid()

    fun isAlive(): Boolean = process.isAlive

    /** The lines the process prints, until it closes its output; collect once. */
    fun output(): Flow<ProcessLine> = flow {
        process.inputStream.bufferedReader().useLines { lines -> lines.forEach { emit(ProcessLine(it)) } }
    }.flowOn(Dispatchers.IO)

    /** Waits for the process to exit and answers its exit code. */
    suspend fun waitForExit(): Int = process.onExit().await().exitValue()

    /** Asks the process to end, and kills it when it has not ended within [timeout]. */
    suspend fun stop(timeout: Duration = 2.seconds) {
        if (!process.isAlive) return
        process.destroy()
        if (withTimeoutOrNull(timeout) { waitForExit() } == null) {
            process.destroyForcibly()
            runInterruptible(Dispatchers.IO) { process.waitFor() }
        }
    }
}
