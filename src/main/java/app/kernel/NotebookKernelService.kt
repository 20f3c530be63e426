package app.kernel

import com.altatix.client.request.NotebookRunRequest
import com.altatix.client.request.NotebookTableRequest
import com.altatix.client.request.NotebookWidgetRequest
import com.altatix.client.response.CellRunResponse
import com.altatix.client.response.KernelStateResponse
import com.altatix.client.response.NotebookConsoleResponse
import com.altatix.client.response.RunResponse
import com.altatix.notebook.NotebookEvent
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.JsonNodeFactory

/**
 * Answers the notebook's requests for the files of one folder. Each notebook file gets one
 * kernel session that every request for that file shares. [fixRunner] runs a fix, unless
 * nothing runs it.
 */
class NotebookKernelService(
    private val kernelLauncher: KernelFixer,
    private val notifier: Notifier = Notifier.create(),
    private val fixRunner: FixRunner? = null,
    private val idleTimeout: Duration = 10.minutes,
) : NotebookClient {

    private companion object {
        /** How long [close] waits for the sessions to shut down before moving on. */
        val closeTimeout: Duration = 5.seconds

        private val nodeFactory = JsonNodeFactory.instance
    }

    /**
     * Outlives every request so a kernel started by one call still serves the next.
     * [SupervisorJob] keeps one session's failure from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** One kernel per notebook file, shared by every request for that file. */
    private val sessions = ConcurrentHashMap<Path, NotebookSession>()

    override suspend fun getKernelState(folder: Path, file: String): KernelStateResponse =
        sessionFor(folder, file).getKernelState()

    override suspend fun runCell(folder: Path, request: NotebookRunRequest): CellRunResponse =
        sessionFor(folder, request.path).runCell(request.cell, request.index, request.code)

    override suspend fun interruptKernel(folder: Path, file: String) {
        sessionFor(folder, file).interruptRuns()
    }

    override suspend fun restartKernel(folder: Path, file: String): KernelStateResponse {
        val session = sessionFor(folder, file)
        try {
            // Only CodedException is absorbed; any other failure propagates to the caller.
            session.restart()
        } catch (failure: CodedException) {
            // A failed restart is answered with the kernel's state.
        }
        return session.getKernelState()
    }

    override suspend fun stopKernel(folder: Path, file: String): KernelStateResponse {
        val session = sessionFor(folder, file)

        session.stop()

        return session.getKernelState()
    }

    override suspend fun executeCode(folder: Path, file: String): RunResponse {
        // The runner is checked first, so without one the path is never resolved or checked.
        val runner = fixRunner ?: throw CodedException(
            409,
            "Nothing can run fixes here."
        )
        val path = resolveNotebookPath(folder, file)
        // The state's own fix comes first, then the plan's missing one.
        val plan = kernelLauncher.resolvePlan(folder, path)
        val request = (plan.state.fix ?: plan.missing)?.run
            ?: throw CodedException(409, "There is nothing to install: the kernel can start.")
        return runner.run(folder, "fix:notebook:${plan.projectDir}:ipykernel", request)
    }

    override suspend fun runCode(
        folder: Path,
        file: String,
        packages: List<String>,
    ): RunResponse {
        val runner = fixRunner ?: throw CodedException(
            409,
            "Nothing can run fixes here."
        )
        // Refused before the path is resolved, so an empty list never reaches the launcher.
        if (packages.isEmpty()) {
            throw CodedException(400, "Say which packages to add.")
        }
        val path = resolveNotebookPath(folder, file)
        val request = kernelLauncher.addPackages(folder, path, packages)?.run
            ?: throw CodedException(
                409,
                "This project's manager has no command that adds a package; add it to its list by hand."
            )
        // The run's name lists the packages, e.g. ["numpy", "pandas"] gives
        // "notebook:add:numpy,pandas".
        return runner.run(folder, "notebook:add:${packages.joinToString(",")}", request)
    }

    override suspend fun fetchTable(folder: Path, request: NotebookTableRequest): JsonNode =
        sessionFor(folder, request.path).fetchTable(
            name = request.name,
            start = request.start,
            count = request.count,
            columnStart = request.columnStart,
            columnCount = request.columnCount,
        )

    override suspend fun updateWidget(folder: Path, request: NotebookWidgetRequest) {
        // The front end sends either the widget's whole state or an event; either becomes
        // the message sent to the widget's model.
        val message = nodeFactory.objectNode()
        // When both are sent, the state wins and the event is ignored. The empty buffer_paths says
        // that no binary buffers come with the state.
        when {
            request.state != null -> message.put("method", "update")
                .apply { set("state", request.state) }
                .putArray("buffer_paths")
            request.event != null -> message.put("method", "custom")
                .set("content", request.event)
            else -> throw CodedException(
                400,
                "Say the widget's new state or its event."
            )
        }
        sessionFor(folder, request.path).updateWidget(request.model, message)
    }

    override suspend fun fetchConsole(folder: Path, file: String): NotebookConsoleResponse {
        // The project folder is looked up on the IO dispatcher, interruptibly.
        val target = if (file.isBlank()) "" else resolveNotebookPath(folder, file)
        val projectDir = runInterruptible(Dispatchers.IO) {
            findProjectDir(folder, target)
        }
        // Only a notebook target is passed back as the third value; any other name gets the
        // console suffix.
        if (target.endsWith(".ipynb")) {
            return NotebookConsoleResponse(target, projectDir, target)
        }
        return NotebookConsoleResponse(PythonConsoleNames.withConsoleSuffix(projectDir), projectDir)
    }

    /**
     * flow { } defers sessionFor until collection, so a refused path fails when the flow is
     * collected, not when this is called.
     */
    override fun observeEvents(folder: Path, file: String): Flow<NotebookEvent> = flow {
        emitAll(sessionFor(folder, file).observeEvents())
    }

    override fun close() {
        // The sessions get a bounded time to shut down; then the scope is cancelled.
        runBlocking {
            // The sessions are disposed one after another, and the timeout covers them all
            // together. Any still disposing when it runs out are left to the scope's cancellation.
            withTimeoutOrNull(closeTimeout) {
                sessions.values.forEach { it.dispose() }
            }
        }
        scope.cancel()
    }

    private fun sessionFor(folder: Path, file: String): NotebookSession {
        val path = resolveNotebookPath(folder, file)
        // path is a String here, so this is a plain suffix test and not Path.endsWith, which
        // compares whole name elements.
        if (!path.endsWith(".ipynb") && !path.endsWith(".py") && !PythonConsoleNames.isPythonConsole(path)) {
            throw CodedException(400, "Only a notebook (.ipynb), a Python file or the Python Console has a kernel.")
        }
        // The key is the absolute normalized path, so "a/../nb.ipynb" and "nb.ipynb" share one
        // session. computeIfAbsent creates at most one session per key, even when calls race.
        val key = folder.resolve(path).normalize()
        return sessions.computeIfAbsent(key) { createSession(folder, path) }
    }

    private fun createSession(folder: Path, path: String): NotebookSession = NotebookSession(
        workingDirectory = folder,
        notebookPath = path,
        kernelLauncher = kernelLauncher,
        notifier = notifier,
        parentScope = scope,
        cleanupDelay = idleTimeout,
    )

    /**
     * Resolves a notebook path against the folder and returns it relative to the folder,
     * joined with `/`; a path outside the folder is refused.
     */
    private fun resolveNotebookPath(folder: Path, file: String): String {
        val path = try {
            folder.resolve(file).normalize()
        } catch (failure: InvalidPathException) {
            throw CodedException(400, "That notebook is not in the open folder.")
        }
        // Path.startsWith compares whole name elements, so a sibling folder "/work2" does not
        // count as inside "/work". An absolute file resolves to itself and is refused here unless
        // it lies under the folder.
        if (!path.startsWith(folder.normalize())) {
            throw CodedException(400, "That notebook is not in the open folder.")
        }
        // The joined form is the same on every platform; "sub" then "nb.ipynb" becomes
        // "sub/nb.ipynb".
        return folder.normalize().relativize(path).joinToString("/")
    }

    private fun findProjectDir(folder: Path, file: String): String =
        ProjectFileFinder.findProjectDir(
            ProjectSpec(folder, emptyList()),
            file.ifEmpty { "Python Console" }
        )
}
