/*
 * Applies carriage returns and backspaces in terminal output the way a terminal would show them,
 * and returns text that contains neither unchanged. normalizeOutput splits the text into lines and
 * passes each one to applyControlChars. That function models a line as a list of screen cells, one
 * visible code point each, with a cursor that \r resets to zero and \b moves back. Escape
 * sequences, measured by skipEscapeSequence, take up no cell and are carried as a prefix of the
 * next written cell.
 */
package app.util

object TerminalTextCleaner {
    private val lineBreakRegex = Regex("\r+\n")

    fun normalizeOutput(text: String): String {
        if (!text.contains('\r') && !text.contains('\b')) return text

        // Each run of \r directly before \n is folded into a single \n, so CRLF line ends do not
        // act as a return to the line start.
        return lineBreakRegex.replace(text, "\n")
            .split('\n')
            .joinToString("\n") { it.applyControlChars() }
    }

    private fun String.applyControlChars(): String {
        if (!contains('\r') && !contains('\b')) return this

        // Each entry of lines is one screen cell, while currentLine holds flushed escape text that
        // is not yet attached to any cell and lineSegment holds the escape text seen since the
        // last written character.
        val lines = mutableListOf<String>()
        var currentLine = ""
        var cursor = 0
        val lineSegment = StringBuilder()
        val endsWithCarriageReturn = endsWith('\r')
        var index = 0
        fun clearLineSegment() {
            if (lineSegment.isNotEmpty()) {
                currentLine += lineSegment
                lineSegment.setLength(0)
            }
        }

        // Overwrites the cell at the cursor when it exists and keeps that cell's old escape prefix
        // unless new escape text is pending; otherwise it appends a new cell. For "abc\rX", the X
        // replaces cell 0 with the prefix "", which gives "Xbc".
        fun setCharAt(index: Int, codePoint: String) {
            if (index < lines.size) {
                val prefix = lineSegment.takeIf { it.isNotEmpty() }?.toString() ?: lines[index].dropLastCodePoint()
                lines[index] = prefix + codePoint
                return
            }

            lines.add(currentLine + lineSegment + codePoint)
            currentLine = ""
        }

        while (index < length) {
            when (this[index]) {
                '\r' -> {
                    clearLineSegment()
                    cursor = 0
                    index++
                }

                '\b' -> {
                    clearLineSegment()
                    if (cursor > 0) {
                        // A backspace at the end of the line erases the last cell, so "ab\b" gives
                        // "a"; inside the line it only moves the cursor back.
                        if (cursor == lines.size) {
                            lines.removeAt(cursor - 1)
                        }
                        cursor--
                    }
                    index++
                }

                '\u001b' -> {
                    val sequenceEnd = skipEscapeSequence(index)
                    lineSegment.appendRange(this, index, sequenceEnd)
                    index = sequenceEnd
                }

                else -> {
                    val codePointLength = Character.charCount(codePointAt(index))
                    val codePoint = substring(index, index + codePointLength)
                    setCharAt(cursor, codePoint)
                    lineSegment.clear()
                    cursor++
                    index += codePointLength
                }
            }
        }

        clearLineSegment()

        return buildString(length) {
            lines.forEach(::append)
            append(currentLine)
            // Only the last split line can end in \r, and this keeps that trailing carriage return
            // in the output.
            if (endsWithCarriageReturn) append('\r')
        }
    }

    private fun String.dropLastCodePoint(): String {
        // Each cell ends in a code point, so the cell passed in here is never empty.
        val lastIndex = offsetByCodePoints(length, -1)
        return substring(0, lastIndex)
    }

    // Returns the index just past the escape sequence (CSI or OSC) that starts at [start].
    private fun String.skipEscapeSequence(start: Int): Int {
        val next = start + 1
        if (next >= length) return length

        return when (this[next]) {
            '[' -> {
                var i = next + 1
                // A CSI sequence ends at its first byte in '@'..'~', and an unterminated one runs
                // to the end of the text.
                while (i < length && this[i] !in '@'..'~') i++
                (i + 1).coerceAtMost(length)
            }

            ']' -> {
                var i = next + 1
                while (i < length) {
                    if (this[i] == '\u0007') return i + 1
                    if (this[i] == '\u001b' && i + 1 < length && this[i + 1] == '\\') return i + 2
                    i++
                }
                length
            }

            else -> next + 1
        }
    }
}
