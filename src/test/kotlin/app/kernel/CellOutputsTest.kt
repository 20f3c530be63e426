/*
 * Drives cells through a kernel fixture and checks that every output reaches the run, its events
 * and a later watcher's snapshot. Display updates, stdout and stderr, carriage-return rewrites,
 * clear_output, a rerun cell and an error are all covered.
 */
package app.kernel

import com.altatix.notebook.NotebookEvent.*
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.first
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode

class CellOutputsTest {
    /**
     * Notifier reports, held in a list any thread can append to.
     */
    private val told = CopyOnWriteArrayList<String>()

    /**
     * Joins a stream's text with a result's text/plain, so an output having only one gives that
     * one: a stream "a\nb\n" stays "a\nb\n", and a result with text/plain 42 gives "42".
     */
    private fun shown(o: JsonNode) = OutputNodes.getString(o, "text") + OutputNodes.getString(o.path("data"), "text/plain")

    @Test
    fun `every kind of output reaches the run, its events and a new watcher`() =
        KernelFixture(projectFolder(), notifier = Notifier { told += it }).use {
            watch()
            await<Snapshot>()
            // The expected outputs are the display (later updated to 'three'), the two prints
            // merged into "a\nb\n", stderr's "e\n", the loop's last rewrite "2" and the result 42.
            val show = runToEnd(
                """
                import sys, time
                from IPython.display import display, clear_output
                h = display("one", display_id=True)
                print("a", flush=True); print("b", flush=True)
                print("e", file=sys.stderr, flush=True)
                for i in range(3): print(f"\r{i}", end="", flush=True)
                h.update("two")
                6 * 7
                """.trimIndent(), "show")
            // Updates show's display from another cell, so "later" itself ends with no outputs.
            runToEnd("h.update('three')", "later")
            // The x is cleared at once; y is cleared when z arrives; the final wait-clear has no
            // output after it, so z stays.
            runToEnd("print('x'); clear_output(); print('y'); clear_output(wait=True); print('z'); clear_output(wait=True)", "clear")
            // Reruns cell "late" while this run sleeps; the replaced run ends with no outputs.
            val old = run("time.sleep(0.5); print('old')", "late").run
            runToEnd("print('new')", "late")
            assertEquals("error", runToEnd("raise ValueError('bad')", "bad").state)
            // A new subscription's first event is the snapshot.
            val snapshot = service.observeEvents(folder, file).first() as Snapshot

            // The events, replayed, give the new watcher's outputs; the replaced run sent none.
            val replayed = mutableMapOf<String, MutableList<JsonNode>>()
            // OutputsSet replaces a run's list, OutputSet replaces or appends at its index, and
            // StreamEdited cuts the text at `at` and appends.
            for (e in events) when (e) {
                is OutputsSet -> replayed[e.run] = e.outputs.toMutableList()
                is OutputSet -> replayed.getValue(e.run).let { if (e.index < it.size) it[e.index] = e.output else it.add(e.output) }
                is StreamEdited -> replayed.getValue(e.run).let {
                    // For the text "0" with at 0 and text "1", this gives "" + "1" = "1".
                    val text = OutputNodes.getString(it[e.index], "text").take(e.at) + e.text
                    // Copies the node, so the output stored from an earlier event is left as it
                    // was.
                    it[e.index] = (it[e.index] as ObjectNode).deepCopy().put("text", text)
                }
                else -> {}
            }
            assertEquals(listOf<JsonNode>(), replayed.remove(old))
            assertEquals(replayed, snapshot.runs.associate { it.run.run to it.outputs })
            assertEquals(
                mapOf("show" to listOf("'three'", "a\nb\n", "e\n", "2", "42"), "later" to listOf(),
                    "clear" to listOf("z\n"), "bad" to listOf(""), "late" to listOf("new\n")),
                snapshot.runs.associate { it.run.cell to it.outputs.map(::shown) })
            // Only the loop's 1 and 2 rewrite from offset 0; its 0 is the stream's first text.
            assertEquals(listOf("1", "2"), events.filterIsInstance<StreamEdited>().filter { it.at == 0 }.map { it.text })
            assertEquals(listOf("'one'", "'two'", "'three'"),
                events.filter { it is OutputSet && it.run == show.run && it.index == 0 }.map { shown((it as OutputSet).output) })

            // runs[0] is the show cell; its last output is the execute result.
            val (result, error) = snapshot.runs[0].outputs.last() to snapshot.runs.single { it.run.cell == "bad" }.outputs.single()
            assertEquals(show.executionCount, result.path("execution_count").asInt())
            assertEquals("ValueError", OutputNodes.getString(error, "ename"))
            assertTrue(error.path("traceback").last().toString().contains("bad"))
            // The notifier's error line ends with the exception's type and message.
            assertTrue(told.any { it.endsWith("Error: ValueError: bad") }, told.toString())
        }
}
