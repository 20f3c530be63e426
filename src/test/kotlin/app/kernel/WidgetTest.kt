/*
 * Tests widget comms between a real kernel and the editor. Cells open comms through ipykernel, and
 * the watcher sees WidgetChanged events keyed by model id. updateWidget sends editor state and
 * custom events back to the kernel, and stop or restart removes widgets with a null state.
 */
package app.kernel

import com.altatix.client.Json
import com.altatix.client.request.NotebookWidgetRequest
import com.altatix.notebook.NotebookEvent.OutputSet
import com.altatix.notebook.NotebookEvent.Snapshot
import com.altatix.notebook.NotebookEvent.WidgetChanged
import kotlinx.coroutines.flow.first
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class WidgetTest {
    /**
     * Python source that opens a jupyter.widget comm called name with the given model and value 1;
     * extra appends more state entries.
     */
    private fun open(name: String, model: String, extra: String = "") =
        "from ipykernel.comm import Comm\n$name = Comm(target_name='jupyter.widget', " +
            "data={'state': {'_model_name': '$model', 'value': 1$extra}})\n"

    private suspend fun KernelFixture.opened(cell: String): String {
        watch()
        await<Snapshot>()
        runToEnd(cell)
        // The first widget reported with value 1 is the one just opened, and its model id is
        // returned.
        return await<WidgetChanged> { it.state?.path("value")?.asInt() == 1 }.model
    }

    private suspend fun KernelFixture.update(model: String, state: String? = null, event: String? = null) =
        service.updateWidget(folder, NotebookWidgetRequest(file, model, state?.let(Json.mapper::readTree), event?.let(Json.mapper::readTree)))

    private suspend fun KernelFixture.refusal(model: String, state: String? = "{}") =
        (runCatching { update(model, state) }.exceptionOrNull() as CodedException).code

    @Test
    fun `widgets from the kernel meet the editor's updates`() = KernelFixture(projectFolder()).use {
        // The cell records the data of every message the kernel receives on the comm into got.
        val slider = opened(open("c", "IntSliderModel") + "got = []\nc.on_msg(lambda m: got.append(m['content']['data']))")
        suspend fun value(v: Int) = await<WidgetChanged> { it.model == slider && it.state?.path("value")?.asInt() == v }.state
        update(slider, state = """{"value": 2}""")
        assertEquals("IntSliderModel", value(2)!!.path("_model_name").stringValue())
        // An event arrives as method custom carrying the content, so got holds both the update and
        // the click.
        update(slider, event = """{"k": "click"}""")
        val printed = runToEnd("print(got)", "c2").run
        assertEquals(
            "[{'method': 'update', 'state': {'value': 2}, 'buffer_paths': []}, {'method': 'custom', 'content': {'k': 'click'}}]\n",
            await<OutputSet> { it.run == printed }.output.path("text").stringValue(),
        )
        // A send from the kernel side reaches the watcher as value 3.
        runToEnd("c.send({'method': 'update', 'state': {'value': 3}})", "c3")
        value(3)
        // Setting msg_id to the running cell's own message id sends its print into the output
        // widget instead of the cell.
        runToEnd(open("o", "OutputModel", ", 'msg_id': get_ipython().kernel.get_parent()['header']['msg_id']") + "print('inside')", "c4")
        val output = await<WidgetChanged> { it.model != slider && it.state!!.has("outputs") }
        assertEquals("inside\n", output.state!!.path("outputs")[0].path("text").stringValue())
        val snapshot = service.observeEvents(folder, file).first() as Snapshot
        assertEquals(3, snapshot.widgets[slider]!!.path("value").asInt())
        // That is why c4's cell outputs stay empty, while the snapshot holds the slider at value
        // 3.
        assertEquals(emptyList<Any>(), snapshot.runs.single { it.run.cell == "c4" }.outputs)
        runToEnd("c.close()", "c5")
        // c.close() yields a WidgetChanged with a null state.
        await<WidgetChanged> { it.model == slider && it.state == null }
    }

    @Test
    fun `widget updates are refused and stop and restart remove the widgets`() = KernelFixture(projectFolder()).use {
        val first = opened(open("c", "IntSliderModel"))
        // A null state is refused with 400, and an unknown model with 409.
        assertEquals(400, refusal(first, null))
        assertEquals(409, refusal("nope"))
        // Restart removes the first widget and stop removes the second; updates to a removed model
        // get 409.
        service.restartKernel(folder, file)
        await<WidgetChanged> { it.model == first && it.state == null }
        runToEnd(open("c", "IntSliderModel"), "c2")
        val second = await<WidgetChanged> { it.model != first }.model
        service.stopKernel(folder, file)
        await<WidgetChanged> { it.model == second && it.state == null }
        assertEquals(409, refusal(second))
    }
}
