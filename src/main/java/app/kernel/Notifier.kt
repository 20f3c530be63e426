package app.kernel

import com.altatix.notification.Work

/** Tells a person how each piece of work ended, through [report]. */
class Notifier(private val report: (String) -> Unit) {

    /** Begins [work]; its writer reports how it ended. */
    fun begin(work: Work): CellResultWriter =
        CellResultWriter { result -> report("[${work.group}] ${work.title} (${work.link.path}): $result") }

    companion object {
        /** A notifier that prints each result where the person running the library sees it. */
        fun create(): Notifier = Notifier { System.err.println(it) }
    }
}

/** Writes how one run ended. */
class CellResultWriter(private val write: (String) -> Unit) {
    fun writeSuccess(message: String) = write(message.ifEmpty { "Done." })

    fun writeError(message: String) = write("Error: $message")

    fun writeEmpty() = write("Stopped.")

    companion object {
        /** The writer of a run that has not started: it reports nothing. */
        fun initial(): CellResultWriter = CellResultWriter {}
    }
}
