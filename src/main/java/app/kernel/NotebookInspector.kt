package app.kernel

import com.altatix.client.Json
import com.altatix.client.response.NotebookVariablesResponse
import com.altatix.jupyter.ChannelMessage
import com.altatix.jupyter.JupyterMessage
import com.altatix.jupyter.KernelChannel
import java.util.Base64
import kotlinx.coroutines.flow.toList
import tools.jackson.databind.JsonNode

/**
 * Reads what a notebook's kernel is holding — its variables, and the rows of its tables
 * — by asking the kernel about itself.
 *
 * The work is done by a Python script ([loadScriptSource]) sent to the kernel to run
 * silently. The answer comes back under a name in the reply's `user_expressions`, as a
 * quoted Base64 string. This object turns it back into a [NotebookVariablesResponse] or
 * a JSON tree.
 */
object NotebookInspector {

    /** The kernel-side script source, loaded once, the first time it is needed. */
    private val scriptSource: String by lazy { loadScriptSource() }

    /** Lists the variables the kernel is holding, capped at 500. */
    suspend fun listVariables(session: JupyterChannel): NotebookVariablesResponse {
        // The script defines the function named here, and it is called as the user expression once
        // the script has run.
        val bytes = executeInspect(session, "$VARIABLES_NAME(${MAX_VARIABLES})")
        return try {
            // Any failure to map the decoded bytes is reported as 409, whatever its type.
            Json.mapper.readValue(bytes, NotebookVariablesResponse::class.java)
        } catch (e: Throwable) {
            throw CodedException(409, "The kernel's answer could not be read.")
        }
    }

    /**
     * Returns `limit` rows of the table named [name], beginning at `offset`, and the
     * columns from `colOffset`, at most `colLimit` of them.
     *
     * Only a plain identifier is accepted, since the name is written into the code the
     * kernel runs.
     */
    suspend fun queryTable(
        session: JupyterChannel,
        name: String,
        offset: Int,
        limit: Int,
        colOffset: Int,
        colLimit: Int,
    ): JsonNode {
        // The name goes inside single quotes in Python code. The pattern admits no quote or other
        // character that could close that literal.
        if (!NAME_PATTERN.matches(name)) {
            throw CodedException(400, "That is not a name the kernel holds.")
        }
        // Arguments are clamped first: offset -5 becomes 0, limit 5000 becomes 1000, and limit 0
        // becomes 1.
        val code = "$TABLE_NAME('$name', ${offset.coerceAtLeast(0)}, " +
            "${limit.coerceIn(1, MAX_ROWS)}, ${colOffset.coerceAtLeast(0)}, " +
            "${colLimit.coerceIn(1, MAX_COLUMNS)})"
        val bytes = executeInspect(session, code)
        return try {
            Json.mapper.readTree(bytes)
        } catch (e: Throwable) {
            throw CodedException(409, "The kernel's answer could not be read.")
        }
    }

    /**
     * Runs the inspection script silently, without storing history, evaluates [code] as a
     * user expression and returns its answer decoded from Base64.
     */
    private suspend fun executeInspect(session: JupyterChannel, code: String): ByteArray {
        val handle = session.execute(
            code = scriptSource,
            silent = true,
            storeHistory = false,
            userExpressions = mapOf(EXPRESSION_KEY to code),
            allowStdin = false,
        )
        // Collects every message until the flow ends, so this waits for the whole execution.
        val messages = handle.messages.toList()
        val reply: ChannelMessage? = messages.firstOrNull { m ->
            m.channel == KernelChannel.SHELL && m.message.type == "execute_reply"
        }
        if (reply == null) throw CodedException(409, "The kernel did not answer.")

        // path never returns null, so a reply lacking these keys still reaches the status check.
        val result = reply.message.content
            .path("user_expressions")
            .path(EXPRESSION_KEY)

        if (JupyterMessage.stringField(result, "status") != "ok") {
            // The expression failed: report the error name and value that are present.
            val failure = listOf(JupyterMessage.stringField(result, "ename"), JupyterMessage.stringField(result, "evalue"))
                .filter { it.isNotEmpty() }
                .joinToString(": ")
            throw CodedException(422, failure.ifEmpty { "The kernel could not read it." })
        }

        // The answer is a quoted string such as 'AAAA'. The first and last characters are stripped
        // below, whatever they are.
        val text = result.path("data").path("text/plain").asString("").trim()
        if (text.length < 2) {
            // The answer is a quoted string; anything shorter cannot hold one.
            throw CodedException(409, "The kernel's answer could not be read.")
        }
        val raw = try {
            // Invalid Base64 yields null here and is reported like an empty answer.
            Base64.getDecoder().decode(text.substring(1, text.length - 1))
        } catch (e: Throwable) {
            null
        }
        if (raw == null || raw.isEmpty()) {
            throw CodedException(409, "The kernel's answer could not be read.")
        }
        return raw
    }

    private fun loadScriptSource(): String {
        val resource = "/notebook/inspect.py"
        val stream = NotebookInspector::class.java.getResourceAsStream(resource)
            ?: error("notebook/inspect.py is missing from the classpath")
        // A missing resource fails on first use. Kotlin's lazy tries the load again on the next
        // access.
        return stream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    /** The key the answer is reported under in `user_expressions`. */
    private const val EXPRESSION_KEY = "wtfcode"

    /**
     * These names must match the functions the script defines.
     */
    private const val VARIABLES_NAME = "_wtfcode_variables"
    private const val TABLE_NAME = "_wtfcode_table"

    private const val MAX_VARIABLES = 500
    private const val MAX_ROWS = 1000
    private const val MAX_COLUMNS = 200

    /** A plain identifier of at most 201 characters — the only kind of name written into
     *  the code sent to the kernel. */
    private val NAME_PATTERN = Regex("^[A-Za-z_][A-Za-z0-9_]{0,200}$")
}
