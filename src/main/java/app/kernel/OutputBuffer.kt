package app.kernel

import com.altatix.notebook.output.OutputChange

import tools.jackson.databind.node.ObjectNode

/**
 * The output store behind jupyter-widgets' `OutputModel`. Normalizes consecutive
 * same-name stream text and coalesces `wait:true` clears. Consecutive
 * same-name stream output is stored as one text-final node; a call cannot
 * preserve the original chunk boundaries.
 *
 * Mutators return [OutputChange]s describing the edits for the caller to
 * publish in order. Not synchronized; guard shared instances externally.
 */
class OutputBuffer internal constructor(
    private val limit: Long = DEFAULT_LIMIT_BYTES,
) {
    private val entries = ArrayList<ObjectNode>()
    private var clearPending = false
    private var size = 0L
    private var overflowed = false

    /** The open stream entry's text, built separately; reads sync it into the entry. */
    private var streamBuffer: StringBuilder? = null
    /**
     * True when the builder holds text that has not yet been written into the last entry.
     */
    private var dirty = false

    /**
     * The list is a copy, but it holds the stored nodes themselves.
     */
    fun getOutputs(): List<ObjectNode> = ArrayList(syncStreamText())

    val entryCount: Int
        get() = entries.size

    fun getOutput(index: Int): ObjectNode? = syncStreamText().getOrNull(index)

    fun appendStream(name: String, text: String): List<OutputChange> {
        // Empty text changes nothing, and it does not apply a pending `wait` clear either.
        if (text.isEmpty()) return emptyList()
        // A pending `wait` clear is applied before any space is reserved, so the first output
        // after it starts from an empty buffer.
        val changes = takePendingReset()
        // Text is admitted whole or dropped whole; it is never partly kept.
        if (!tryReserve(text.length.toLong())) {
            return changes + listOfNotNull(overflowNotice())
        }

        val last = entries.lastOrNull()
        if (last != null &&
            OutputNodes.getString(last, "output_type") == "stream" &&
            OutputNodes.getString(last, "name") == name
        ) {
            // The builder is seeded from the entry's text the first time this entry is appended
            // to.
            val sb = streamBuffer ?: StringBuilder(OutputNodes.getString(last, "text")).also { streamBuffer = it }
            // A plain append is used only when neither side can rewrite the line: no `\r` or `\b`
            // in the new text and no trailing `\r` already buffered.
            if (
                !text.contains('\r') &&
                !text.contains('\b') &&
                (sb.isEmpty() || sb[sb.length - 1] != '\r')
            ) {
                val startIndex = sb.length
                sb.append(text)
                dirty = true
                // The offset is the builder length before appending, so "ab" followed by "cd"
                // gives Edited(i, name, 2, "cd").
                return changes + OutputChange.Edited(entries.size - 1, name, startIndex, text)
            }

            // Carriage returns and backspaces rewrite the current line: renormalize it and emit the changed tail.
            val lineStart = sb.lastIndexOf("\n") + 1
            val rewrite = sb.substring(lineStart)
            val normalized = OutputNormalizer.normalize(rewrite + text)
            // Only the part of the last line that differs after renormalizing is emitted, starting
            // at lineStart + common.
            var common = 0
            val shorter = minOf(rewrite.length, normalized.length)
            while (common < shorter && rewrite[common] == normalized[common]) common++
            if (common > 0 && rewrite[common - 1].isHighSurrogate()) common--

            // The reservation above counted all of the new text; only the rewritten line's
            // change in length stays counted.
            size += normalized.length - rewrite.length - text.length
            sb.setLength(lineStart)
            sb.append(normalized)
            dirty = true
            return changes +
                OutputChange.Edited(entries.size - 1, name, lineStart + common, normalized.substring(common))
        }

        val normalized = OutputNormalizer.normalize(text)
        size += normalized.length - text.length
        val output = OutputNodes.createStreamOutput(name, normalized)
        appendEntry(output)
        return changes + OutputChange.Replaced(entries.size - 1, output)
    }

    fun addOutput(output: ObjectNode): List<OutputChange> {
        val changes = takePendingReset()
        if (!tryReserve(OutputNodes.getOutputTextLength(output))) {
            return changes + listOfNotNull(overflowNotice())
        }
        appendEntry(output)
        return changes + OutputChange.Replaced(entries.size - 1, output)
    }

    private fun appendEntry(output: ObjectNode) {
        // Keep earlier entries as canonical nodes while leaving open stream text builder-owned.
        flushStreamText()
        entries.add(output)
    }

    /** Writes the open stream entry's text node from the builder, then drops the builder. */
    private fun flushStreamText() {
        syncStreamText()
        streamBuffer = null
    }

    /** Writes pending builder text into the open entry before it is read or replaced. */
    private fun syncStreamText(): List<ObjectNode> {
        streamBuffer?.takeIf { dirty }?.let { buffer ->
            entries.lastOrNull()?.put("text", buffer.toString())
        }
        dirty = false
        return entries
    }

    fun replaceOutput(index: Int, output: ObjectNode): List<OutputChange> {
        if (index !in entries.indices) return emptyList()
        // Flushing first writes the old text into the old node. Otherwise a later sync would
        // overwrite the replacement's text with stale builder contents.
        if (index == entries.size - 1) flushStreamText()
        entries[index] = output
        return listOf(OutputChange.Replaced(index, output))
    }

    fun clearOutputs(wait: Boolean): List<OutputChange> {
        if (wait) {
            // A wait clear only sets a flag and emits nothing until the next output arrives.
            clearPending = true
            return emptyList()
        }
        return reset()
    }

    private fun takePendingReset(): List<OutputChange> = if (clearPending) reset() else emptyList()

    private fun reset(): List<OutputChange> {
        clearPending = false
        streamBuffer = null
        dirty = false
        entries.clear()
        size = 0L
        overflowed = false
        return listOf(OutputChange.Reset(emptyList()))
    }

    /** Admits [length] bytes against the limit; false once over it or after an overflow. */
    private fun tryReserve(length: Long): Boolean {
        // After an overflow, every reservation fails until a reset, even for small outputs.
        if (!overflowed && size + length <= limit) {
            size += length
            return true
        }
        return false
    }

    /** The one-time truncation notice; null once it has been emitted. */
    private fun overflowNotice(): OutputChange? {
        if (overflowed) return null
        overflowed = true
        // The notice bypasses tryReserve, so it is not counted against the limit.
        val output = OutputNodes.createStreamOutput(
            "stderr",
            "Output past ${limit / 1_000_000} MB was not kept. Write it to a file to keep all of it.\n",
        )
        appendEntry(output)
        return OutputChange.Replaced(entries.size - 1, output)
    }

    private companion object {
        private const val DEFAULT_LIMIT_BYTES = 32_000_000L
    }
}
