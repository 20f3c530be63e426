package app.kernel

/**
 * isPythonConsole accepts every name that withConsoleSuffix returns, including the bare console
 * name.
 */
object PythonConsoleNames {

    /** Appends the Python console suffix to [name], or returns the bare console name when [name] is empty. */
    fun withConsoleSuffix(name: String): String =
        if (name.isEmpty()) "Python Console" else "$name/Python Console"

    /** Whether [name] is the Python console name itself or ends with `/Python Console`. */
    fun isPythonConsole(name: String): Boolean =
        name == "Python Console" || name.endsWith("/Python Console")
}
