/*
 * Finds the first directory listed by the workspace for a given path that holds one of the known
 * project files and that PathRules accepts, and returns an empty result when no directory
 * qualifies.
 */
package app.util

object ProjectFileDetector {
    private val projectFileNames = listOf(
        "pyproject.toml",
        "setup.py",
        "setup.cfg",
        "Pipfile",
        "requirements.txt",
        "requirements.in",
        "environment.yml",
        "environment.yaml",
        "pixi.toml",
        "hatch.toml",
    )

    fun findProjectFile(
        workspace: Workspace,
        dir: String,
    ) = workspace.list(Workspace.PathQuery.of(dir))
        .firstOrNull { currentDir ->
            projectFileNames.any { workspace.exists(Workspace.PathQuery.combine(currentDir, it)) } &&
                PathRules.accepts(currentDir) { workspace.exists(it) }
        }
        .orEmpty()
}
