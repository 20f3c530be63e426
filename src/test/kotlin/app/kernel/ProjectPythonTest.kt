/*
 * Tests how the service finds a notebook's Python project and environment, and what it offers when
 * ipykernel or an environment is missing. State comes from getKernelState. Fixes go through a
 * FixRunner; here it is a RecordingFixRunner, whose runs list shows each requested command and its
 * name. The service refuses with CodedException codes when there is no runner, no packages or no
 * add command.
 */
package app.kernel

import com.altatix.client.request.RunRequest
import com.altatix.notebook.NotebookEvent
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProjectPythonTest {
    /**
     * Runs call and answers the code of the CodedException it throws.
     */
    private suspend fun refusal(call: suspend () -> Any) =
        (runCatching { call() }.exceptionOrNull() as CodedException).code

    /**
     * Creates empty files, with their parent folders, in a folder that has no venv.
     */
    private fun plainFolder(vararg files: String): Path = Files.createTempDirectory("plain-").also { dir ->
        files.forEach { Files.createDirectories(dir.resolve(it).parent); Files.writeString(dir.resolve(it), "") }
    }

    @Test
    fun `the kernel runs on the project's environment, then dies by itself`() =
        KernelFixture(projectFolder(true, "uv.lock" to "")).use {
            watch()
            // Watching alone does not start a kernel; the first run does.
            assertEquals("off", service.getKernelState(folder, file).status)
            runToEnd("1")
            val state = service.getKernelState(folder, file)
            assertEquals("idle", state.status)
            // The interpreter is the project's .venv python, and the version has the form 3.x.y.
            assertEquals(folder.resolve(".venv/bin/python").toString(), state.python)
            assertEquals(true, state.version?.matches(Regex("3\\.\\d+\\.\\d+")))
            assertEquals("uv", state.manager)
            run("import os; os._exit(1)", "c2")
            await<NotebookEvent.KernelChanged> { it.kernel.status == "dead" }
        }

    @Test
    fun `the nearest project's missing ipykernel is installed through the runner`() {
        val root = plainFolder("pyproject.toml")
        // The root holds pyproject.toml, while sub is a project with its own venv and no system
        // packages, so its python lacks ipykernel. sub is the nearest project to sub/nb.ipynb.
        Files.move(projectFolder(false, "requirements.txt" to ""), root.resolve("sub"))
        val runner = RecordingFixRunner()
        KernelFixture(root, "sub/nb.ipynb", fixRunner = runner).use {
            // Without ipykernel a run is refused with 409, and the state is missing with no
            // manager.
            assertEquals(409, refusal { run("1") })
            val state = service.getKernelState(folder, file)
            assertEquals("missing", state.status)
            assertEquals(null, state.manager)
            // executeCode sends the state's fix to the runner: a pip install run in sub, under the
            // name fix:notebook:sub:ipykernel.
            service.executeCode(folder, file)
            val python = root.resolve("sub/.venv/bin/python").toString()
            val install = RunRequest("sub", listOf(python, "-m", "pip", "install", "ipykernel"))
            assertEquals(install, state.fix?.run)
            assertEquals(listOf("fix:notebook:sub:ipykernel" to install), runner.runs)
        }
    }

    @Test
    fun `uv adds all the named packages at once`() {
        val runner = RecordingFixRunner()
        KernelFixture(plainFolder("uv.lock"), fixRunner = runner).use {
            // For uv, runCode adds all packages in one uv add command at the root, named with the
            // packages joined by commas.
            service.runCode(folder, file, listOf("numpy", "pandas"))
            val add = RunRequest("", listOf("uv", "add", "numpy", "pandas"))
            assertEquals(listOf("notebook:add:numpy,pandas" to add), runner.runs)
        }
    }

    @Test
    fun `without an environment the plan runs python3 and offers to make one`() {
        val runner = RecordingFixRunner()
        // "e" holds a project file but is an environment's own folder, so the root is the project.
        KernelFixture(plainFolder("pyproject.toml", "e/pyvenv.cfg", "e/requirements.txt"), "e/nb.ipynb", fixRunner = runner).use {
            // resolvePlan is called on a fresh launcher; with no .venv the interpreter is plain
            // python3.
            val plan = KernelLauncher(ProcessRunner()).resolvePlan(folder, file)
            assertEquals(listOf("python3"), plan.python)
            service.executeCode(folder, file)
            // The fix creates .venv at the root with python3, so the name has an empty folder
            // between its colons.
            val make = RunRequest("", listOf("python3", "-m", "venv", ".venv"))
            assertEquals(listOf("fix:notebook::ipykernel" to make), runner.runs)
        }
    }

    @Test
    fun `a kernel that dies at start is dead`() =
        KernelFixture(projectFolder(true, "ipykernel_launcher.py" to "raise SystemExit(1)")).use {
            assertEquals(409, refusal { run("1") })
            assertEquals("dead", service.getKernelState(folder, file).status)
        }

    @Test
    fun `fixes are refused without a runner, packages or an add command`() {
        // requirements.txt alone gives a pip project without uv.
        val pip = plainFolder("requirements.txt")
        KernelFixture(pip).use {
            // With no runner, both installing ipykernel and adding a package are refused with 409.
            assertEquals(409, refusal { service.executeCode(folder, file) })
            assertEquals(409, refusal { service.runCode(folder, file, listOf("numpy")) })
        }
        KernelFixture(pip, fixRunner = RecordingFixRunner()).use {
            // With a runner, an empty package list gets 400. A pip project has no add command, so
            // naming a package still gets 409.
            assertEquals(400, refusal { service.runCode(folder, file, emptyList()) })
            assertEquals(409, refusal { service.runCode(folder, file, listOf("numpy")) })
        }
    }
}
