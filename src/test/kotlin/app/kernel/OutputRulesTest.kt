/*
 * Unit tests of output handling without a kernel. OutputBuffer merges stream text into outputs and
 * reports each change as Replaced, Edited or Reset. OutputNormalizer rewrites returns and
 * backspaces. CommRegistry tracks widget comms and routes a message's output into an output
 * widget's state.
 */
package app.kernel

import com.altatix.client.Json
import com.altatix.notebook.output.OutputChange.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/**
 * Lets JSON be written with single quotes inside Kotlin strings; every single quote becomes a
 * double quote.
 */
private fun j(s: String) = Json.mapper.readTree(s.replace('\'', '"'))
private fun out(name: String, text: String) = OutputNodes.createStreamOutput(name, text)

class OutputRulesTest {
    @Test
    fun `one stream's consecutive text is one output, rewritten from its last line`() {
        val b = OutputBuffer()
        // The first text of a stream replaces slot 0 whole.
        assertEquals(listOf(Replaced(0, out("stdout", "a\n"))), b.appendStream("stdout", "a\n"))
        // Edited carries the index, the stream, the offset where the text starts to differ and the
        // new tail. "a\n" is 2 characters long, so "12%" starts at 2. After "\r13%" the line reads
        // "13%", which differs from "12%" from offset 3.
        assertEquals(listOf(Edited(0, "stdout", 2, "12%")), b.appendStream("stdout", "12%"))
        assertEquals(listOf(Edited(0, "stdout", 3, "3%")), b.appendStream("stdout", "\r13%"))
        // Another stream starts a new output at index 1, and stdout after it starts a third output
        // at index 2 instead of joining index 0.
        assertEquals(listOf(Replaced(1, out("stderr", "e"))), b.appendStream("stderr", "e"))
        b.appendStream("stdout", "x\r")
        // "x\r" leaves the line open to rewriting, so "y" replaces it from offset 0.
        assertEquals(listOf(Edited(2, "stdout", 0, "y")), b.appendStream("stdout", "y"))
        assertEquals(listOf(out("stdout", "a\n13%"), out("stderr", "e"), out("stdout", "y")), b.getOutputs())
    }

    @Test
    fun `output past the limit is dropped whole, told once, until a clear`() {
        // With a limit of 4 characters, "abc" fits but "de" would pass the limit, so that chunk is
        // dropped whole and a notice takes index 1. Later output, even an empty one, yields no
        // change.
        val b = OutputBuffer(4)
        b.appendStream("stdout", "abc")
        val told = b.appendStream("stdout", "de").single() as Replaced
        assertEquals(1, told.index)
        assertEquals(listOf<Any>(), b.appendStream("stdout", "f") + b.addOutput(out("stderr", "")))
        assertEquals(listOf("abc", told.output.path("text").stringValue()), b.getOutputs().map { it.path("text").stringValue() })
        // clearOutputs(false) empties the outputs at once and frees the limit, so the 4 characters
        // of "defg" fit again.
        b.clearOutputs(false)
        assertEquals(listOf(Replaced(0, out("stdout", "defg"))), b.appendStream("stdout", "defg"))
        // A rewritten line counts as what stays of it.
        val bar = OutputBuffer(5)
        // The three chunks total 11 characters, more than the limit of 5, but only "cd" stays, so
        // nothing is dropped.
        listOf("1\r2\r3", "\rab", "\rcd").forEach { bar.appendStream("stdout", it) }
        assertEquals(listOf(out("stdout", "cd")), bar.getOutputs())
    }

    @Test
    fun `a waiting clear empties the outputs when the next output comes`() {
        val b = OutputBuffer()
        b.appendStream("stdout", "a")
        b.appendStream("stdout", "b")
        // clearOutputs(true) only waits: neither it nor an empty chunk yields a change, and the
        // outputs stay.
        assertEquals(listOf<Any>(), b.clearOutputs(true) + b.appendStream("stdout", ""))
        assertEquals(listOf(out("stdout", "ab")), b.getOutputs())
        // The next non-empty chunk first resets the outputs to empty, then writes itself at index
        // 0.
        assertEquals(listOf(Reset(listOf()), Replaced(0, out("stdout", "c"))), b.appendStream("stdout", "c"))
        assertEquals(listOf(out("stdout", "c")), b.getOutputs())
    }

    @Test
    fun `returns and backspaces become what a terminal shows`() {
        // A return rewrites the line from its start, and "\r\n" counts as a line end. A backspace
        // removes the character before it. A trailing return stays until more text comes. An
        // escape sequence before the line is kept in front of the rewritten text.
        val cases = mapOf(
            "plain\n" to "plain\n", "abc\rX" to "Xbc", "50%\r\r\nok" to "50%\nok", "ab\bc" to "ac",
            "abc\r" to "abc\r", "\u001b[31mabc\rX" to "\u001b[31mXbc", "\uD83D\uDE00a\rXY" to "XY",
        )
        cases.forEach { (text, shown) -> assertEquals(shown, OutputNormalizer.normalize(text), text) }
    }

    @Test
    fun `comms open, update and close, and an output widget takes its message's output`() {
        // With maxComms 2, opening s1 and s2 after o leaves only s1 and s2 in comms.
        val r = CommRegistry(maxComms = 2)
        fun open(id: String, model: String) = r.handleComm("comm_open",
            j("{'comm_id':'$id','target_name':'jupyter.widget','data':{'state':{'_model_name':'$model'}}}"))
        fun update(id: String, state: String) = r.handleComm("comm_msg", j("{'comm_id':'$id','data':{'method':'update','state':$state}}"))
        // A comm whose target is not jupyter.widget is ignored and answers null.
        assertNull(r.handleComm("comm_open", j("{'comm_id':'x','target_name':'other','data':{'state':{}}}")))
        assertEquals("o", open("o", "OutputModel")!!.first)
        // Setting msg_id on an output model routes that message's outputs into the widget's state.
        update("o", "{'msg_id':'run1'}")
        r.handleOutput("run1", "stream", j("{'name':'stdout','text':'a'}"))
        // The update sets outputs to "x", and the next "b" from run1 joins that stream, giving
        // "xb".
        update("o", "{'outputs':[{'output_type':'stream','name':'stdout','text':'x'}]}")
        r.handleOutput("run1", "stream", j("{'name':'stdout','text':'b'}"))
        // A clear with wait answers the state still holding "xb", as a waiting clear does in
        // OutputBuffer.
        val state = r.handleOutput("run1", "clear_output", j("{'wait':true}"))!!.second
        assertEquals(j("{'_model_name':'OutputModel','msg_id':'run1','outputs':[{'name':'stdout','output_type':'stream','text':'xb'}]}"), state)
        update("o", "{'msg_id':'run2'}")
        // Once msg_id names run2, output of run1 is no longer captured and answers null.
        assertNull(r.handleOutput("run1", "stream", j("{'text':'c'}")))
        open("s1", "IntSliderModel"); open("s2", "IntSliderModel")
        assertEquals(setOf("s1", "s2"), r.comms.keys)
        // Closing answers the id with a null state, and later updates to the closed comm answer
        // null.
        assertEquals("s2" to null, r.handleComm("comm_close", j("{'comm_id':'s2'}")))
        assertNull(update("s2", "{'value':1}"))
    }
}
