/*
 * Shared fixtures for kernel tests: temp project folders with their own virtual environment, a fix
 * runner that only records, and KernelFixture, which owns a NotebookKernelService. watch collects
 * a file's events into events and bumps a counter flow once per event. await and awaitChange wake
 * on that counter and search the recorded list, so an event that arrived before the wait began is
 * still found. use runs the test body and then always closes the service and cancels the collector
 * scope.
 */
package app.kernel

import com.altatix.client.request.NotebookRunRequest
import com.altatix.client.request.RunRequest
import com.altatix.client.response.CellRunResponse
import com.altatix.client.response.RunResponse
import com.altatix.notebook.NotebookEvent
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** A folder with its own `.venv`; with [systemPackages] it sees Debian's ipykernel. */
fun projectFolder(systemPackages: Boolean = true, vararg files: Pair<String, String>): Path {
    // Each call makes a fresh temp folder, so tests never share an environment.
    val dir = Files.createTempDirectory("kernel-test-")
    val command = listOf("/usr/bin/python3", "-m", "venv", "--without-pip") +
        (if (systemPackages) listOf("--system-site-packages") else emptyList()) + ".venv"
    // The venv is made without pip, and check fails the test if venv creation exits nonzero.
    // Without --system-site-packages the system ipykernel is invisible, which tests use to get a
    // missing ipykernel.
    check(ProcessBuilder(command).directory(dir.toFile()).inheritIO().start().waitFor() == 0)
    files.forEach { (name, text) -> Files.writeString(dir.resolve(name), text) }
    return dir
}

/** A fix runner that records what it is asked to run. */
class RecordingFixRunner : FixRunner {
    /**
     * A thread-safe list, because runs are recorded from service coroutines while the test reads
     * them.
     */
    val runs = CopyOnWriteArrayList<Pair<String, RunRequest>>()
    override suspend fun run(folder: Path, name: String, request: RunRequest): RunResponse {
        runs += name to request
        return RunResponse(name, 0)
    }
}

/** A service on [folder], the events of [file] being watched; closed after [block]. */
class KernelFixture(
    val folder: Path,
    val file: String = "main.py",
    idleTimeout: Duration = 10.minutes,
    fixRunner: FixRunner? = null,
    notifier: Notifier = Notifier.create(),
) {
    /**
     * A real launcher and process runner, so every test starts real Python kernel processes.
     */
    val service = NotebookKernelService(KernelLauncher(ProcessRunner()), notifier, fixRunner, idleTimeout)
    val events = CopyOnWriteArrayList<NotebookEvent>()
    /**
     * Bumped once per recorded event; its value matters only to wake waiters.
     */
    private val changed = MutableStateFlow(0)
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * Public so tests can cancel it to make the watcher leave.
     */
    var watcher: Job? = null

    fun watch(path: String = file) {
        // Each call replaces watcher with a new job; an earlier job keeps collecting until it is
        // cancelled or the scope ends.
        watcher = scope.launch {
            service.observeEvents(folder, path).collect {
                events += it
                changed.value++
            }
        }
    }

    /** Waits for the first event of type [T] that [test] accepts. */
    suspend inline fun <reified T : NotebookEvent> await(
        timeout: Duration = 60.seconds,
        crossinline test: (T) -> Boolean = { true },
    ): T = withTimeout(timeout) { awaitChange { events.filterIsInstance<T>().firstOrNull(test) } }

    /**
     * A StateFlow emits its current value at once, so find is tried immediately and again after
     * each bump. Conflation can skip values, but the list is searched whole each time, so nothing
     * is missed. find runs once more for the result, which still holds because events only grows.
     */
    suspend fun <R : Any> awaitChange(find: () -> R?): R = changedFlow().first { find() != null }.let { find()!! }

    fun changedFlow() = changed

    suspend fun run(code: String, cell: String = "c1", path: String = file): CellRunResponse =
        service.runCell(folder, NotebookRunRequest(path, cell, 0, code))

    /** Runs [code] and waits for its run to end. */
    suspend fun runToEnd(code: String, cell: String = "c1", path: String = file): CellRunResponse {
        val id = run(code, cell, path).run
        // Waits for the run's RunChanged whose state is neither queued nor running, and returns
        // that final run.
        return await<NotebookEvent.RunChanged> { it.run.run == id && it.run.state !in setOf("queued", "running") }.run
    }

    /**
     * runBlocking holds the test thread until block ends, and finally closes the service even when
     * an assertion fails.
     */
    fun use(block: suspend KernelFixture.() -> Unit) = runBlocking {
        try {
            block()
        } finally {
            service.close()
            scope.cancel()
        }
    }
}
