/*
 * Tests two public helpers. TerminalTextCleaner.normalizeOutput rewrites text as a terminal shows
 * it, and PythonConsoleNames builds and recognizes console names.
 */
package app.util

import app.kernel.PythonConsoleNames
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PublicHelpersTest {
    @Test
    fun `terminal text is rewritten as a terminal shows it`() {
        val cases = mapOf(
            "plain\n" to "plain\n",
            "10%\r50%\r\r\n" to "50%\n",
            "abc\rX" to "Xbc",
            "ab\bc" to "ac",
            "\u001B[31mabc\rX" to "\u001B[31mXbc",
            "done\r" to "done\r",
        )
        cases.forEach { (text, shown) -> assertEquals(shown, TerminalTextCleaner.normalizeOutput(text), text) }
    }

    @Test
    fun `console names end with the console's own name`() {
        assertEquals("Python Console", PythonConsoleNames.withConsoleSuffix(""))
        assertEquals("proj/Python Console", PythonConsoleNames.withConsoleSuffix("proj"))
        assertTrue(PythonConsoleNames.isPythonConsole("proj/Python Console"))
        // "MyPython Console" does not count, even though its text ends in the same words.
        assertFalse(PythonConsoleNames.isPythonConsole("proj/MyPython Console"))
    }
}
