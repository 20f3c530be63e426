package app.kernel

/**
 * Turns the carriage-returns and backspaces a kernel prints to draw a progress bar into the
 * text a terminal would show.
 *
 * A carriage-return begins the line again, so what is drawn afterwards replaces it from the
 * left, and a backspace steps back over the last character. Escape sequences are kept whole
 * and take no column.
 */
object OutputNormalizer {

    /** Text without carriage-returns or backspaces is returned unchanged. */
    fun normalize(text: String): String {
        if (!text.contains('\r') && !text.contains('\b')) return text
        // Returns just before a newline fold into it, so "50%\r\r\n" becomes "50%\n". Each line is
        // then resolved on its own.
        return CR_RUN_PATTERN.replace(text, "\n").split('\n').joinToString("\n") { line ->
            resolveOverstrikes(line)
        }
    }

    /**
     * Resolves the overstrikes one line carries.
     *
     * The working line is a list of what has been drawn at each column, plus the escape
     * sequences pending before the next character and the ones left over after a return.
     */
    private fun resolveOverstrikes(line: String): String {
        if (!line.contains('\r') && !line.contains('\b')) return line

        /* A trailing carriage-return is kept. */
        val endsWithCr = line.endsWith('\r')

        // settled holds one string per column: the character plus any escapes in front of it.
        // drawn holds escapes left over after a return, and over holds escapes waiting for the
        // next character.
        val settled = mutableListOf<String>()
        var drawn = ""
        val over = StringBuilder()
        var col = 0

        var i = 0
        while (i < line.length) {
            val c = line[i]
            when (c) {
                '\r', '\b' -> {
                    if (over.isNotEmpty()) {
                        drawn += over; over.setLength(0)
                    }
                    if (c == '\r') {
                        col = 0
                    } else if (col > 0) {
                        // A backspace at the end of the drawn text removes that column; inside the
                        // text it only moves back.
                        if (col == settled.size) settled.removeAt(col - 1)
                        col--
                    }
                    i++
                }
                '\u001b' -> {
                    /* An escape sequence is kept whole and attached to the next character
                       drawn; it takes no column of its own. */
                    val next = skipEscape(line, i)
                    over.append(line, i, next)
                    i = next
                }
                else -> {
                    // A surrogate pair takes one column, so an emoji is two chars but one column.
                    val len = Character.charCount(line.codePointAt(i))
                    val piece = line.substring(i, i + len)
                    // Overwriting makes "abc\rX" end as "Xbc". Pending escapes replace the old
                    // column's prefix; otherwise the old prefix stays and only its character
                    // changes.
                    if (col < settled.size) {
                        val prefix = if (over.isNotEmpty()) over.toString()
                                     else dropLastCodePoint(settled[col])
                        settled[col] = prefix + piece
                    } else {
                        // Past the end, escapes carried over a return lead the new column.
                        settled.add(drawn + over + piece)
                        drawn = ""
                    }
                    over.setLength(0)
                    col++
                    i += len
                }
            }
        }
        // Escapes with no character after them end up after all the columns.
        if (over.isNotEmpty()) drawn += over

        return buildString {
            for (c in settled) append(c)
            append(drawn)
            if (endsWithCr) append('\r')
        }
    }

    /**
     * Drops the last code point of [s], keeping any escape sequences in front of it.
     */
    private fun dropLastCodePoint(s: String): String =
        s.substring(0, s.offsetByCodePoints(s.length, -1))

    /**
     * The index just past an escape sequence at [start]: a control sequence led by `[`
     * runs to its final byte, a string led by `]` ends with BEL or with ESC `\`, and any
     * other sequence is taken to be two characters long.
     */
    private fun skipEscape(s: String, start: Int): Int {
        var j = start + 1
        // A lone ESC at the very end is taken by itself.
        if (j >= s.length) return s.length
        return when (s[j]) {
            '[' -> {
                val n = s.length
                // Parameters run up to a final byte in '@'..'~', which is included, so ESC [31m
                // ends just after the m. An unterminated sequence runs to the end.
                j++
                while (j < n && s[j] !in '@'..'~') j++
                minOf(j + 1, n)
            }
            ']' -> {
                // Without BEL or ESC \ the string takes the rest of the line.
                j++
                while (j < s.length) {
                    if (s[j] == '\u0007') return j + 1
                    if (s[j] == '\u001b' && j + 1 < s.length && s[j + 1] == '\\') return j + 2
                    j++
                }
                s.length
            }
            else -> j + 1
        }
    }

    private val CR_RUN_PATTERN = Regex("\r+\n")
}
