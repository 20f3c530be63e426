/*
 * Runs two cells in turn on one kernel and checks that the second sees the first's variable.
 * Execution counts go 1 then 2, and the printed text reaches the watcher as an OutputSet.
 */
package app.kernel

import com.altatix.notebook.NotebookEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RunCellTest {
    @Test
    fun `two cells run on the folder's kernel and their output reaches the watcher`() = KernelFixture(projectFolder()).use {
        watch()
        // Waiting for the Snapshot makes sure the watcher is subscribed before the runs start.
        await<NotebookEvent.Snapshot>()
        val first = runToEnd("x = 21")
        val second = runToEnd("print(x * 2)")
        assertEquals(listOf("done", "done"), listOf(first.state, second.state))
        assertEquals(listOf(1, 2), listOf(first.executionCount, second.executionCount))
        val printed = await<NotebookEvent.OutputSet> { it.run == second.run }.output
        assertEquals("42\n", printed.path("text").stringValue())
    }
}
