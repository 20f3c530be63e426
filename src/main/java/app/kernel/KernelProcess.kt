/*
 * Wraps a launched kernel as a KernelSession, pairing its message channel with the OS process
 * handle. Interrupts go to the channel first and fall back to `kill -INT` off Windows. Disconnect
 * runs once: it requests shutdown, stops the process, closes the channel, then deletes the
 * connection file and its directory.
 */
package app.kernel

import com.altatix.jupyter.JupyterMessage
import com.altatix.process.ProcessSpec
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

class KernelProcess(
    private val kernel: JupyterChannel,
    private val firstMessage: JupyterMessage,
    private val processHandle: KernelProcessHandle,
    private val runner: ProcessRunner,
    private val connectionFile: Path,
    private val recentLines: RecentLines,
) : KernelSession {

    override fun getTransport(): JupyterChannel = kernel
    override fun getMessage(): JupyterMessage = firstMessage

    override fun getOutputLines(): List<String> = recentLines.snapshot()

    private val closed = AtomicBoolean(false)

    override suspend fun interrupt() {
        // A true result from the channel request ends the method without sending a signal.
        if (kernel.requestInterrupt(INTERRUPT_TIMEOUT)) return
        // No `kill -INT` on Windows.
        if (System.getProperty("os.name").orEmpty().startsWith("Windows")) return
        // A failing kill command is ignored rather than thrown.
        runCatching {
            runner.execute(ProcessSpec(listOf("kill", "-INT", processHandle.pid.toString())), 5.seconds)
        }
    }

    override suspend fun waitForExit(): Int = processHandle.waitForExit()

    override suspend fun disconnect() {
        // Only the first caller proceeds; repeated or concurrent calls return immediately.
        if (!closed.compareAndSet(false, true)) return
        // NonCancellable lets cleanup finish even when the calling coroutine is cancelled.
        withContext(NonCancellable) {
            if (processHandle.isAlive()) {
                runCatching { kernel.requestShutdown(1.seconds) }
            }
            processHandle.stop(2.seconds)
            kernel.close()
            runInterruptible(Dispatchers.IO) { deleteConnectionFiles() }
        }
    }

    private fun deleteConnectionFiles() {
        runCatching { Files.deleteIfExists(connectionFile) }
        // deleteIfExists only removes a directory that is empty, so this runs after the file
        // itself is gone.
        runCatching { Files.deleteIfExists(connectionFile.parent) }
    }

    private companion object {
        val INTERRUPT_TIMEOUT = 1500.milliseconds
    }
}
