/*
 * Tests how the kernel service inspects a watched notebook's variables and tables. Each test
 * starts a kernel by watching the file and running a cell. It then reads the variable list from
 * VariablesChanged events or a table through fetchTable, and checks the codes carried by
 * CodedException refusals.
 */
package app.kernel

import com.altatix.client.request.NotebookTableRequest
import com.altatix.notebook.NotebookEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class InspectorTest {
    /**
     * Cell code that leaves one DataFrame of 3 rows and 2 columns, plus one int. These are the two
     * variables the tests expect.
     */
    private val frame = "import pandas as pd; df = pd.DataFrame({\"a\": [1, 2, 3], \"b\": [\"x\", \"y\", \"z\"]}); n = 5"

    /**
     * Asks for the table called name and answers the CodedException the service throws instead of
     * returning a result.
     */
    private suspend fun KernelFixture.refusal(name: String) =
        runCatching { service.fetchTable(folder, NotebookTableRequest(file, name)) }.exceptionOrNull() as CodedException

    /**
     * Watches first and waits for the Snapshot, so that every later event of the run is recorded,
     * then runs code to its end.
     */
    private suspend fun KernelFixture.watched(code: String) {
        watch()
        await<NotebookEvent.Snapshot>()
        runToEnd(code)
    }

    @Test
    fun `a watcher gets the variables after a run`() = KernelFixture(projectFolder()).use {
        watched(frame)
        val listed = await<NotebookEvent.VariablesChanged>().variables.variables.associate { it.name to it.type }
        assertEquals(mapOf("df" to "DataFrame", "n" to "int"), listed)
        runToEnd("for i in range(500): globals()[f'v{i}'] = i", "c2")
        // The loop leaves 503 globals: v0 to v499, the loop variable i, df and n. The list stops
        // at 500, and more counts the 3 left out.
        val capped = await<NotebookEvent.VariablesChanged> { it.variables.more > 0 }.variables
        assertEquals(500 to 3, capped.variables.size to capped.more)
    }

    @Test
    fun `a table is read by rows`() = KernelFixture(projectFolder()).use {
        watched(frame)
        // start = 1 with count = 1 picks only the second row, while total_rows still reports all
        // 3.
        val table = service.fetchTable(folder, NotebookTableRequest(file, "df", start = 1, count = 1))
        assertEquals(3, table.path("total_rows").asInt())
        assertEquals("[[2,\"y\"]]", table.path("rows").toString())
    }

    @Test
    fun `a table is refused with no kernel, for a bad name and for an unknown one`() = KernelFixture(projectFolder()).use {
        // Before any watch or run there is no kernel, so the request is refused with 409.
        assertEquals(409, refusal("df").code)
        watched("x = 1")
        // A name that is not a Python identifier gets 400, while a valid name the kernel does not
        // hold gets 422 with the kernel's NameError text.
        assertEquals(400, refusal("a-b").code)
        val unknown = refusal("no_such")
        assertEquals(422, unknown.code)
        assertTrue(unknown.message.startsWith("NameError"), unknown.message)
    }
}
