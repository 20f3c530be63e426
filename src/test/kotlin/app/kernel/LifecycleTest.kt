/*
 * Tests the kernel lifecycle through the service: interrupt, restart, stop, a process that exits
 * by itself, shutdown after idle watchers, console kernels, path checks and close. A kernel is
 * identified by the process id it prints, so two different pids mean two processes. Runs are
 * followed through RunChanged events until they reach a state in ended.
 */
package app.kernel

import com.altatix.notebook.NotebookEvent
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LifecycleTest {
    /**
     * Run states that endOf counts as final; runToEnd treats any state but queued and running as
     * final.
     */
    private val ended = setOf("done", "error", "interrupted", "aborted", "dead")

    /** Runs [code] to its end and answers what it printed. */
    private suspend fun KernelFixture.printed(code: String, cell: String = "c1", path: String = file): String {
        val run = runToEnd(code, cell, path)
        // Waits for this run's OutputSet and takes its text, trimmed of the newline that print
        // adds.
        return await<NotebookEvent.OutputSet> { it.run == run.run }.output.path("text").stringValue().trim()
    }

    private suspend fun KernelFixture.kernelPid(cell: String = "pid", path: String = file) =
        printed("import os; print(os.getpid())", cell, path).toLong()

    /**
     * Both an unknown pid and an exited process count as not alive.
     */
    private fun alive(pid: Long) = ProcessHandle.of(pid).map { it.isAlive }.orElse(false)

    /**
     * Runs code in cell "long" and returns only once it is running, so a following interrupt or
     * restart hits an active run.
     */
    private suspend fun KernelFixture.startRun(code: String): String {
        val id = run(code, "long").run
        await<NotebookEvent.RunChanged> { it.run.run == id && it.run.state == "running" }
        return id
    }

    /**
     * Allows 30 seconds, less than the 60-second sleeps used, so a run that ends only when its
     * sleep finishes fails the wait.
     */
    private suspend fun KernelFixture.endOf(id: String) =
        await<NotebookEvent.RunChanged>(30.seconds) { it.run.run == id && it.run.state in ended }.run.state

    @Test
    fun `interrupt ends a sleeping cell and the kernel stays usable`() = KernelFixture(projectFolder()).use {
        watch()
        // The kernel ignores SIGINT until the cell's code runs, so the test waits for its first output.
        val id = run("import time; print('sleeping', flush=True); time.sleep(60)", "long").run
        await<NotebookEvent.OutputSet> { it.run == id }
        service.interruptKernel(folder, file)
        assertEquals("interrupted", endOf(id))
        // A new subscription's first event is a Snapshot holding every run with its outputs; the
        // interrupted run's last output is the error.
        val outputs = (service.observeEvents(folder, file).first() as NotebookEvent.Snapshot).runs.single { it.run.run == id }.outputs
        assertEquals("KeyboardInterrupt", OutputNodes.getString(outputs.last(), "ename"))
        // ipykernel aborts a cell that reaches it just after an error reply, so the first try may be aborted.
        assertTrue(runToEnd("print('ok')").state in setOf("done", "aborted"))
        assertEquals("ok", printed("print('ok')"))
    }

    @Test
    fun `restart gives a fresh kernel and interrupts the active run`() = KernelFixture(projectFolder()).use {
        watch()
        runToEnd("x = 1")
        val before = kernelPid()
        val id = startRun("import time; time.sleep(60)")
        // Restart answers idle, and the run that was sleeping ends interrupted.
        assertEquals("idle", service.restartKernel(folder, file).status)
        assertEquals("interrupted", endOf(id))
        // After restart the pid differs and x from the earlier run is gone, so evaluating x ends
        // in error.
        assertNotEquals(before, kernelPid())
        assertEquals("error", runToEnd("x").state)
    }

    @Test
    fun `stop ends the kernel and removes its connection file, and a run starts a new one`() = KernelFixture(projectFolder()).use {
        watch()
        val pid = kernelPid()
        // The kernel's own connection file path, used to check that stop deletes it.
        val connection = Path.of(printed("import ipykernel; print(ipykernel.get_connection_file())"))
        assertTrue(Files.exists(connection))
        assertEquals("off", service.stopKernel(folder, file).status)
        assertFalse(alive(pid))
        assertFalse(Files.exists(connection))
        // A run after stop starts a new kernel with a new pid.
        assertNotEquals(pid, kernelPid("again"))
    }

    @Test
    fun `a kernel that exits by itself is dead until restarted`() = KernelFixture(projectFolder()).use {
        watch()
        // The process exits without a reply, so the run ends dead.
        assertEquals("dead", runToEnd("import os; os._exit(1)").state)
        val state = service.getKernelState(folder, file)
        assertEquals("dead", state.status)
        // A dead state carries a non-empty message, and restart makes the kernel usable again.
        assertTrue(state.message!!.isNotEmpty())
        assertEquals("idle", service.restartKernel(folder, file).status)
        assertEquals("done", runToEnd("1").state)
    }

    @Test
    fun `the kernel stops when the last watcher leaves, unless one comes back first`() =
        KernelFixture(projectFolder(), idleTimeout = 2.seconds).use {
            watch()
            runToEnd("1")
            watcher!!.cancel()
            delay(500)
            watch()
            delay(3_000)
            assertEquals("idle", service.getKernelState(folder, file).status)
            watcher!!.cancel()
            delay(4_000)
            assertEquals("off", service.getKernelState(folder, file).status)
        }

    @Test
    fun `the console of a Python file runs on a kernel of its own`() =
        KernelFixture(projectFolder(true, "pyproject.toml" to "", "main.py" to "")).use {
            // A notebook answers its own name as console, while main.py and an empty path map to
            // the same Python console name.
            assertEquals("nb.ipynb", service.fetchConsole(folder, "nb.ipynb").name)
            val console = service.fetchConsole(folder, "main.py").name
            assertEquals(console, service.fetchConsole(folder, "").name)
            assertTrue(PythonConsoleNames.isPythonConsole(console))
            watch()
            watch(console)
            // Watching both the file and its console and printing their pids shows two separate
            // kernel processes.
            assertNotEquals(kernelPid(), kernelPid(path = console))
        }

    @Test
    fun `paths outside the folder and other files are refused, and close shuts every kernel down`() =
        KernelFixture(projectFolder()).use {
            watch()
            val pid = kernelPid()
            // A parent-relative path, an absolute path and a file that is not a notebook are each
            // refused with 400.
            for (path in listOf("../x.ipynb", "/etc/x.ipynb", "notes.txt")) {
                val refused = assertThrows<CodedException> { run("1", path = path) }
                assertEquals(400, refused.code)
            }
            // close runs here as well as in use; the kernel started above must already be dead
            // after this call.
            service.close()
            assertFalse(alive(pid))
        }
}
