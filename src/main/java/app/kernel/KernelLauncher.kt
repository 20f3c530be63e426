/*
 * Builds a launch plan for a project's Python kernel and starts the kernel process from that plan.
 * resolvePlan and addPackages run the blocking companion helpers on the IO dispatcher; these build
 * a ProjectContext, resolve its Python, and return either a KernelPlan or a command that adds
 * packages. startSession needs a plan with a python command: it writes a connection file, spawns
 * ipykernel_launcher, records recent output, opens a JupyterChannel and races the kernel's first
 * message against the child exiting. On failure the channel, process and temp directory are
 * cleaned up before a FixException is thrown; on success all of them pass to KernelProcess.
 */
package app.kernel

import com.altatix.client.response.FixResponse
import com.altatix.client.response.KernelStateResponse
import com.altatix.jupyter.ConnectionInfo
import com.altatix.jupyter.JupyterMessage
import com.altatix.notebook.kernel.KernelPlan
import com.altatix.process.ProcessSpec
import com.altatix.projectmodel.python.ResolvedPython
import com.altatix.projectmodel.python.manager.PythonMachine
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

/**
 * Starts a project's own Jupyter kernel: a Python child process launched with `ipykernel_launcher`
 * and pointed at a connection file written for it.
 *
 * [machineFactory] supplies the [PythonMachine] used while resolving the project's Python.
 *
 * [runner] launches the kernel process and is handed on to the started session.
 *
 * [timeout] is how long to wait for the kernel's first message.
 */
class KernelLauncher(
    private val runner: ProcessRunner,
    private val machineFactory: () -> PythonMachine = { PythonMachine.create() },
    private val timeout: Duration = 60.seconds,
) : KernelFixer {
    // runInterruptible moves the blocking project and interpreter lookups off the caller's thread
    // and interrupts that thread if the caller is cancelled.
    override suspend fun resolvePlan(path: Path, label: String): KernelPlan =
        runInterruptible(Dispatchers.IO) { createPlan(path, label, this) }

    override suspend fun addPackages(path: Path, label: String, packages: List<String>): FixResponse? =
        runInterruptible(Dispatchers.IO) { createAddPackagesFix(path, label, this, packages) }

    // Yields one of three plans: with no interpreter, a bare python3 plan plus an optional sync
    // fix; with a project environment lacking ipykernel, a plan with a null command and status
    // missing, which startSession refuses; otherwise a plan that runs the resolved interpreter.
    private fun buildPlan(ctx: ProjectContext, resolved: ResolvedPython, workDir: Path, canInstall: Boolean): KernelPlan {
        val python = resolved.python
        // Every plan's state starts from this status of off; the return paths change it with copy.
        val state = KernelStateResponse(
            status = "off",
            python = python?.toString(),
            version = resolved.version,
            why = resolved.why,
            manager = if (canInstall) resolved.manager.id else null,
        )
        if (python == null) {
            // No interpreter yet: fall back to `python3` on the PATH and offer to make the environment.
            val syncFix = resolved.sync?.let { sync ->
                if (sync.script != null) {
                    // A sync script is run as one argument, while sync words are spread as
                    // separate arguments.
                    CommandRunner.run("Make the environment", ctx.label, sync.script)
                } else {
                    CommandRunner.run("Make the environment", ctx.label, *sync.words.toTypedArray())
                }
            }
            // The environment map is empty here, so PATH is not prefixed, and the state reports
            // python3 instead of a null interpreter.
            return KernelPlan(listOf("python3"), workDir, emptyMap(), state.copy(python = "python3"), ctx.label, syncFix)
        }
        // Failing an explicit environment, this takes the interpreter's grandparent, e.g.
        // /proj/.venv/bin/python gives /proj/.venv, and keeps it only if PythonResolver.isVenv
        // accepts it.
        val projectEnv =
            resolved.environment ?: python.parent?.parent?.takeIf { PythonResolver.isVenv(it) }
        // The manager's own add command is preferred; only when it has none does the fix fall back
        // to pip run by this interpreter.
        val addCmd = resolved.manager.addCommandFor(ctx, "ipykernel")
        val fix = addCmd?.let { CommandRunner.run("Add ipykernel", ctx.label, *it.toTypedArray()) }
            ?: CommandRunner.run("Install ipykernel", ctx.label, python.toString(), "-m", "pip", "install", "ipykernel")
        val envs = buildMap {
            // The interpreter's directory goes first, e.g. /proj/.venv/bin:/usr/bin, so its
            // scripts win over others; an unset PATH leaves just the directory and a trailing
            // separator.
            put("PATH", "${python.parent}${File.pathSeparator}${System.getenv("PATH") ?: ""}")
            // VIRTUAL_ENV is set only when the directory holds a pyvenv.cfg, not merely when
            // isVenv matched.
            if (projectEnv != null && Files.isRegularFile(projectEnv.resolve("pyvenv.cfg"))) {
                put("VIRTUAL_ENV", projectEnv.toString())
            }
        }
        // Only a known project environment is checked ahead of time; without one, a missing
        // ipykernel is found later by scanning the child's output in startSession.
        if (projectEnv != null && !EnvironmentChecker.hasPackage(projectEnv, "ipykernel")) {
            return KernelPlan(
                null,
                workDir,
                envs,
                state.copy(
                    status = "missing",
                    message = "ipykernel is not installed in this project's environment, so its cells cannot run.",
                    fix = fix,
                ),
                ctx.label,
                fix,
            )
        }
        return KernelPlan(listOf(python.toString()), workDir, envs, state, ctx.label, fix)
    }

    override suspend fun startSession(plan: KernelPlan, scope: CoroutineScope): KernelSession {
        // A plan built with a null command, such as the missing-ipykernel one, fails here with
        // that plan's own status, message and fix.
        val pythonCommand = plan.python
            ?: throw FixException(plan.state.status, plan.state.message ?: "The kernel cannot start.", plan.state.fix)

        val info = ConnectionInfo.fresh()
        // The file must exist before the child starts, because the child reads its ports and key
        // from it.
        val connectionFile = runInterruptible(Dispatchers.IO) { writeConnectionFile(info) }

        val spawned = try {
            runner.start(
                ProcessSpec(
                    command = pythonCommand + listOf("-m", "ipykernel_launcher", "-f", connectionFile.toString()),
                    cwd = plan.workDir,
                    environment = plan.environment,
                    mergeErrors = true,
                ),
                scope,
            )
        } catch (e: ProcessException) {
            // No session will own the file after a failed spawn, so it is removed here before the
            // error is raised.
            deleteTempDir(connectionFile)
            throw FixException("dead", "The project's Python could not be started.", plan.missing)
        }

        // Keep the child's recent output lines for diagnosing a failed start.
        val recent = RecentLines()
        // This runs in the caller's scope, so it keeps collecting after this method returns, and
        // the same RecentLines is handed to KernelProcess.
        scope.launch {
            spawned.output().collect { line -> recent.addLine(line.text) }
        }

        val jupyter = JupyterChannel(SocketTransport(info), info.key)
        jupyter.open()

        // The kernel either sends a first message or the child exits first. Either outcome cancels
        // the other wait, so nothing lingers.
        val firstMessage = try {
            // coroutineScope returns only after both asyncs finish, which is why the losing one is
            // cancelled inside each branch.
            coroutineScope {
                val exit = async { spawned.waitForExit() }
                val message = async { jupyter.awaitMessage(timeout) }
                select<JupyterMessage?> {
                    message.onAwait {
                        exit.cancel()
                        it
                    }
                    exit.onAwait {
                        message.cancel()
                        null
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure of the race, whether a timeout or a cancellation, becomes a null here; a
            // cancellation is raised again below once cleanup is done.
            null
        }

        if (firstMessage == null) {
            // NonCancellable lets cleanup finish even when the caller is being cancelled.
            withContext(NonCancellable) {
                jupyter.close()
                spawned.stop()
                deleteTempDir(connectionFile)
            }
            // A cancelled caller gets its cancellation back, once the child and its file are gone.
            currentCoroutineContext().ensureActive()
            val tail = recent.snapshot()
            System.err.println("Notebook kernel did not start: ${tail.joinToString(" | ")}")
            // The captured output is the only sign that the interpreter lacks ipykernel when no
            // environment check was made earlier.
            if (tail.any { "No module named ipykernel" in it }) {
                throw FixException(
                    "missing",
                    "ipykernel is not installed in this project's environment, so its cells cannot run.",
                    plan.missing,
                )
            }
            // No fix is attached, since a restart is the only remedy offered.
            throw FixException("dead", "The kernel did not start. Restart it to try again.", null)
        }

        return KernelProcess(jupyter, firstMessage, spawned, runner, connectionFile, recent)
    }

    /**
     * Writes the kernel's connection info to a fresh file (`wtfcode-kernel-…/kernel.json`).
     * Where the temp folder's file store supports POSIX attributes, the directory is owner-only
     * (0700) and the file owner-only (0600).
     */
    private fun writeConnectionFile(info: ConnectionInfo): Path {
        // Any error while probing the temp folder's file store counts as no POSIX support, so
        // files are created without owner-only modes.
        val ownerOnly = runCatching { Files.getFileStore(Path.of(System.getProperty("java.io.tmpdir"))).supportsFileAttributeView("posix") }.getOrDefault(false)
        val dir =
            if (ownerOnly) {
                Files.createTempDirectory(
                    "wtfcode-kernel-",
                    PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")),
                )
            } else {
                Files.createTempDirectory("wtfcode-kernel-")
            }
        // The JVM deletes registered paths in reverse order, so registering the directory before
        // the file lets the file go first and the directory second.
        dir.toFile().deleteOnExit()
        val file = dir.resolve("kernel.json")
        if (ownerOnly) {
            // Permissions are applied at creation, before the key is written by the following
            // lines.
            Files.createFile(file, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
        } else {
            Files.createFile(file)
        }
        file.toFile().deleteOnExit()
        Files.writeString(file, info.json())
        return file
    }

    private companion object {
        /** Deletes the connection file and its parent directory. Failures are ignored. */
        fun deleteTempDir(tempFile: Path) {
            runCatching { Files.deleteIfExists(tempFile) }
            // The directory is removed after its file; if anything else is left in it the delete
            // fails and the failure is ignored.
            runCatching { Files.deleteIfExists(tempFile.parent) }
        }

        fun createPlan(path: Path, label: String, launcher: KernelLauncher): KernelPlan {
            val spec = ProjectSpec(path, emptyList())
            val ctx = ProjectContext(ProjectFileFinder.findProjectDir(spec, label), spec, path, launcher.machineFactory())
            val resolved = PythonResolver.resolve(ctx)
            return launcher.buildPlan(
                ctx = ctx,
                resolved = resolved,
                workDir = path.resolve(ProjectSpec.workDir(label)).normalize(),
                canInstall = resolved.manager.addCommandFor(ctx, "ipykernel") != null,
            )
        }

        fun createAddPackagesFix(path: Path, label: String, launcher: KernelLauncher, packages: List<String>): FixResponse? {
            val spec = ProjectSpec(path, emptyList())
            val ctx = ProjectContext(ProjectFileFinder.findProjectDir(spec, label), spec, path, launcher.machineFactory())
            val manager = PythonResolver.resolve(ctx).manager
            val adds = packages
                .takeIf { it.isNotEmpty() }
                ?.map { manager.addCommandFor(ctx, it) ?: return null }
                ?: return null
            val first = adds.first()
            // Only the first command is used: its last word is dropped and every package appended,
            // e.g. [tool, add, numpy] with numpy and pandas becomes [tool, add, numpy, pandas].
            val args = first.dropLast(1) + packages
            return CommandRunner.run("Add ${packages.joinToString(", ")} to the project", ctx.label, *args.toTypedArray())
        }
    }
}
