/*
 * Runs one Python file of a folder as a single cell through the notebook kernel service, printing
 * the outputs as they arrive and then the kernel's final status. A watcher coroutine is launched
 * on the file's event stream before the cell is queued. It prints output, stream and kernel events
 * and stops at the first run change that reaches an ended state. Main then joins it and prints the
 * kernel state.
 */
package example

import app.kernel.KernelLauncher
import app.kernel.NotebookKernelService
import app.kernel.ProcessRunner
import com.altatix.client.request.NotebookRunRequest
import com.altatix.notebook.NotebookEvent
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Runs a Python file of a folder as one cell on the folder's own kernel, and prints its outputs
 * and how the run ended. Arguments: the folder, and the file's path in it.
 */
fun main(args: Array<String>) = runBlocking {
    // With no arguments the folder is the working directory and the file is main.py; for args
    // ["proj"] the folder becomes <cwd>/proj, absolute and normalized.
    val folder = Path.of(args.getOrElse(0) { "." }).toAbsolutePath().normalize()
    val file = args.getOrElse(1) { "main.py" }
    // use closes the service when the block ends, even when it throws.
    NotebookKernelService(KernelLauncher(ProcessRunner())).use { service ->
        val ended = setOf("done", "error", "interrupted", "aborted", "dead")
        // Launched in runBlocking's scope, so join below waits for it to finish.
        val watcher = launch {
            service.observeEvents(folder, file).takeWhile { event ->
                when (event) {
                    is NotebookEvent.OutputsSet -> event.outputs.forEach { println("output: $it") }
                    is NotebookEvent.OutputSet -> println("output ${event.index}: ${event.output}")
                    is NotebookEvent.StreamEdited -> print(event.text)
                    is NotebookEvent.KernelChanged -> println("kernel: ${event.kernel.status}")
                    else -> {}
                }
                // Each event is printed before this test, so the ending event's own output is
                // still shown; "queued" and "running" keep the stream going.
                !(event is NotebookEvent.RunChanged && event.run.state in ended)
            }.collect {}
        }
        val code = Files.readString(folder.resolve(file))
        // The whole file becomes one cell, id "cell-1", at index 0.
        val run = service.runCell(folder, NotebookRunRequest(file, "cell-1", 0, code))
        println("queued run ${run.run}")
        // Waits until the watcher sees a run that has ended; with no such event this never
        // returns.
        watcher.join()
        println("ended: ${service.getKernelState(folder, file).status}")
    }
}
