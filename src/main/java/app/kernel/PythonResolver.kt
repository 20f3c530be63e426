package app.kernel

import com.altatix.client.request.RunRequest
import com.altatix.client.response.FixResponse
import com.altatix.client.response.RunResponse
import com.altatix.projectmodel.python.ResolvedPython
import com.altatix.projectmodel.python.manager.PythonMachine
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/** Finds a project folder's own Python environment and its manager. */
object PythonResolver {
    private val ENVIRONMENTS = listOf(".venv", "venv")

    fun resolve(ctx: ProjectContext): ResolvedPython {
        val dir = ctx.root.resolve(ctx.label).normalize()
        val manager = ctx.machine.managerFor { ctx.spec.exists(ProjectSpec.Glob.join(ctx.label, it)) }
        val env = ENVIRONMENTS.map { dir.resolve(it) }.firstOrNull { isVenv(it) }
            ?: return ResolvedPython(
                null, null, "${ctx.label.ifEmpty { "The folder" }} has no environment (.venv).",
                manager, manager.sync, null,
            )
        val python = interpreter(env)
        return ResolvedPython(
            python, ctx.machine.version(python), "The project's environment ${dir.relativize(env)}.",
            manager, manager.sync, env,
        )
    }

    fun isVenv(path: Path): Boolean = Files.isRegularFile(path.resolve("pyvenv.cfg"))

    /** The Python of environment [env]. */
    fun interpreter(env: Path): Path =
        env.resolve(if (File.separatorChar == '\\') "Scripts/python.exe" else "bin/python")
}

/** Tells what a Python environment holds. */
object EnvironmentChecker {
    /** Whether the Python of environment [env] can import [name]. */
    fun hasPackage(env: Path, name: String): Boolean {
        return PythonMachine.ask(
            PythonResolver.interpreter(env), "import importlib.util, sys; print(importlib.util.find_spec(sys.argv[1]) is not None)", name,
        ) == "True"
    }
}

/** Builds the fixes that run a command in a project folder. */
object CommandRunner {
    fun run(title: String, label: String, vararg words: String): FixResponse =
        FixResponse(title, RunRequest(label, words.toList()))
}

/** Runs a fix's command, for the library's caller; [name] tells one run from another. */
fun interface FixRunner {
    suspend fun run(folder: Path, name: String, request: RunRequest): RunResponse
}
