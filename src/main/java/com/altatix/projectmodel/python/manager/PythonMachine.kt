package com.altatix.projectmodel.python.manager

import app.kernel.ProjectContext
import com.altatix.projectmodel.python.PythonSync
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/** A manager of a project's Python packages, known by the files its projects hold. */
class PythonManager(
    val id: String,
    private val markers: List<String>,
    private val add: List<String>?,
    val sync: PythonSync,
) {
    /** The command that adds [pkg] to the project, ending with [pkg]; null when this manager has none. */
    fun addCommandFor(ctx: ProjectContext, pkg: String): List<String>? = add?.plus(pkg)

    fun manages(exists: (String) -> Boolean): Boolean = markers.any(exists)
}

/** The Python managers this machine knows, and the interpreters it can ask. */
class PythonMachine(private val managers: List<PythonManager>, private val fallback: PythonManager) {

    /** The manager whose files [exists] finds, else plain pip. */
    fun managerFor(exists: (String) -> Boolean): PythonManager =
        managers.firstOrNull { it.manages(exists) } ?: fallback

    /** The version of the interpreter [python], or null when it does not answer. */
    fun version(python: Path): String? = ask(python, "import platform; print(platform.python_version())")

    companion object {
        fun create(): PythonMachine = PythonMachine(
            listOf(PythonManager("uv", listOf("uv.lock"), listOf("uv", "add"), PythonSync(words = listOf("uv", "sync")))),
            PythonManager("pip", emptyList(), null, PythonSync(words = listOf("python3", "-m", "venv", ".venv"))),
        )

        /** Runs [code] on [python] and answers what it printed, or null when it failed. */
        fun ask(python: Path, code: String, vararg args: String): String? = runCatching {
            val process = ProcessBuilder(listOf(python.toString(), "-c", code) + args)
                .redirectErrorStream(true)
                .start()
            val text = process.inputStream.bufferedReader().readText()
            if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly()
            text.trim().takeIf { process.exitValue() == 0 }
        }.getOrNull()
    }
}
