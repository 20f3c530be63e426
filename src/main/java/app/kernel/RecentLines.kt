package app.kernel

import java.util.concurrent.ConcurrentLinkedDeque

/**
 * The most recent lines recorded, up to a fixed capacity; the oldest are dropped first.
 */
class RecentLines(private val capacity: Int = 40) {
    private val lines = ConcurrentLinkedDeque<String>()

    /** Records one line, keeping only the most recent [capacity]. */
    fun addLine(line: String) {
        lines.addLast(line)
        // With the default 40, the 41st line drops the oldest. Concurrent adders each trim back to
        // capacity.
        while (lines.size > capacity) lines.pollFirst()
    }

    /** The recorded lines, oldest first. */
    fun snapshot(): List<String> = lines.toList()
}
