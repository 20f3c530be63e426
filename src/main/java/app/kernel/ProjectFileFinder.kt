package app.kernel

/**
 * Locates a project's dependency file over a [ProjectSpec].
 */
object ProjectFileFinder {

    /** The dependency files looked for. */
    private val CANDIDATE_FILES: List<String> = listOf(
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

    /**
     * The first of the folders that hold [path] that holds one of [CANDIDATE_FILES] and is
     * accepted by [DirectoryProbe.accepts], or `""` when none is.
     */
    fun findProjectDir(spec: ProjectSpec, path: String): String {
        // The listing's order decides which entry wins; the order of the candidate files does not.
        // No match gives an empty string rather than an error.
        return spec.listMatching(ProjectSpec.Glob.listing(path)).firstOrNull {
            // The probe runs only for an entry that already holds a candidate file.
            CANDIDATE_FILES.any { f -> spec.exists(ProjectSpec.Glob.join(it, f)) } &&
                DirectoryProbe.accepts(it, spec::exists)
        } ?: ""
    }
}
