package app.kernel

import java.nio.file.Files
import java.nio.file.Path

/**
 * The files under [root], named by labels: paths relative to [root] joined with `/`, the root
 * itself being `""`. Folders named in [excluded], and what they hold, are never listed.
 */
class ProjectSpec(val root: Path, private val excluded: List<String>) {

    /** Those of [labels] that are folders here, in their order. */
    fun listMatching(labels: List<String>): List<String> = labels.filter { label ->
        excluded.none { label == it || label.startsWith("$it/") } && Files.isDirectory(root.resolve(label))
    }

    fun exists(label: String): Boolean = Files.exists(root.resolve(label))

    object Glob {
        /** The folders that hold [path], nearest first, the root last. */
        fun listing(path: String): List<String> =
            generateSequence(parentOf(path)) { if (it.isEmpty()) null else parentOf(it) }.toList()

        fun join(dir: String, name: String): String = if (dir.isEmpty()) name else "$dir/$name"
    }

    companion object {
        /** The folder that a kernel for [label] runs in: the one that holds it. */
        fun workDir(label: String): String = parentOf(label)

        private fun parentOf(label: String): String = label.substringBeforeLast('/', "")
    }
}

/** Which folders may be a project's: not a Python environment's own folder. */
object DirectoryProbe {
    fun accepts(dir: String, exists: (String) -> Boolean): Boolean =
        !exists(ProjectSpec.Glob.join(dir, "pyvenv.cfg"))
}

/** The project folder [label] under [root], and the [machine] that knows its Python managers. */
data class ProjectContext(
    val label: String,
    val spec: ProjectSpec,
    val root: Path,
    val machine: com.altatix.projectmodel.python.manager.PythonMachine,
)
