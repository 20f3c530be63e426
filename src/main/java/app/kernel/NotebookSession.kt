/*
 * Runs one notebook's kernel and tracks each cell run with its outputs, widgets and variables,
 * publishing every change as a numbered event to subscribers. runCell starts the kernel when
 * needed, records the run and launches a collector that passes that run's kernel messages through
 * handleCellMessage. A second collector on the kernel's shared channel routes all other traffic
 * through handleMessage. Mutable state is read and written under stateMutex, while shutdownMutex
 * serializes starting and stopping the kernel; code that needs both takes shutdownMutex first.
 * Subscribers receive a snapshot and then live events, and once the last one leaves with no run
 * active, the kernel is stopped after cleanupDelay.
 */
package app.kernel

import com.altatix.client.response.CellRunResponse
import com.altatix.client.response.KernelStateResponse
import com.altatix.client.response.NotebookVariablesResponse
import com.altatix.jupyter.ChannelMessage
import com.altatix.jupyter.JupyterMessage
import com.altatix.jupyter.KernelChannel
import com.altatix.notebook.NotebookEvent
import com.altatix.notebook.output.OutputChange
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode

class NotebookSession(
    private val workingDirectory: Path,
    private val notebookPath: String,
    private val kernelLauncher: KernelFixer,
    private val notifier: Notifier,
    parentScope: CoroutineScope,
    private val cleanupDelay: Duration,
    private val clock: () -> Long = { System.currentTimeMillis() }
) {

    // The session's jobs are children of the parent's job, and the SupervisorJob keeps one failing
    // child from cancelling its siblings; dispose cancels scope, which ends them all.
    private val supervisorJob = SupervisorJob(parentScope.coroutineContext[Job])
    private val scope = CoroutineScope(parentScope.coroutineContext + supervisorJob)
    // Guards kernel, kernelScope, kernelState, cells, latestRunIds, displayRefs, widgets,
    // variables and seq; the handlers called under it are not suspending, so the lock is never
    // held across a suspension inside them.
    private val stateMutex = Mutex()
    // Keeps two callers from starting two kernels, and keeps a stop from running in the middle of
    // a start.
    private val shutdownMutex = Mutex()

    // For example "notes/analysis.ipynb" gives "analysis.ipynb"; a path with no slash is kept
    // whole.
    private val notebookName = notebookPath.substringAfterLast('/')

    // kernel and kernelScope are set together after startup succeeds and cleared together on
    // shutdown or exit; cancelling kernelScope ends every collector launched in it.
    private var kernel: KernelSession? = null
    private var kernelScope: CoroutineScope? = null
    private var kernelState = KernelStateResponse(status = "off")
    // Keyed by runId, in insertion order; a cell's older run is removed here once a newer run of
    // that cell starts.
    private val cells = LinkedHashMap<String, CellRunRecord>()
    // Maps cellId to its newest runId; events are emitted only for that run.
    private val latestRunIds = HashMap<String, String>()
    // Maps a display_id to (runId, output index) pairs, so that update_display_data can replace
    // every output shown under that id, across runs.
    private val displayRefs = HashMap<String, MutableList<Pair<String, Int>>>()
    private val widgets = CommRegistry()
    private var variables = NotebookVariablesResponse()
    private val variablesJob = AtomicReference<Job?>(null)
    // Numbers events in emit order; the snapshot carries the current value so clients can place
    // live events after it.
    private var seq = 0L
    // With no replay, a new subscriber depends on the snapshot; with 4096 buffered slots, a slow
    // collector loses its oldest events and tryEmit never suspends.
    private val events = MutableSharedFlow<NotebookEvent>(
        replay = 0,
        extraBufferCapacity = 4096,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    // The number of open observeEvents collectors, used to decide when the idle shutdown may be
    // scheduled.
    private val activeClients = AtomicInteger(0)
    private val cleanupJob = AtomicReference<Job?>(null)


    // The snapshot is taken after the subscription is live, so events emitted while it waits for
    // the lock still arrive after it; a client can drop any whose seq is not above the snapshot's.
    fun observeEvents(): Flow<NotebookEvent> = events
        .onSubscription { emit(snapshot()) }
        .onStart { acquireClient() }
        .onCompletion { releaseClient() }


    suspend fun getKernelState(): KernelStateResponse = stateMutex.withLock { kernelState }


    // Returns the run in its queued state; progress, outputs and completion reach clients only as
    // events.
    suspend fun runCell(cellId: String, index: Int, code: String): CellRunResponse {
        val k = startKernel()
        // kernelScope can be null if the kernel stopped or exited between startKernel and this
        // line.
        val runScope = kernelScope
            ?: throw CodedException(409, "The kernel stopped. Restart it to run cells again.")
        val stream = k.transport.execute(code)
        val run = CellRunRecord(runId = stream.id(), cellId = cellId, index = index)
        stateMutex.withLock {
            // A cell's previous run is forgotten even if it is still executing; its collector
            // keeps updating the record, but emitRunState and emitOutputChanges skip it from then
            // on.
            latestRunIds.put(cellId, run.runId)?.let(::forgetRun)
            cells[run.runId] = run
            emitEvent { NotebookEvent.RunChanged(it, run.toResponse()) }
            // The empty list clears the outputs clients still show from the cell's previous run.
            emitEvent { NotebookEvent.OutputsSet(it, run.runId, cellId, emptyList()) }
        }
        // The collector lives in kernelScope, so a shutdown cancels it and completeRun is not
        // reached; shutdownKernel has already marked the run interrupted.
        runScope.launch {
            try {
                stream.messages.collect { message ->
                    stateMutex.withLock { handleCellMessage(run, message) }
                }
            } finally {
                stream.close()
            }
            stateMutex.withLock { completeRun(run) }
        }
        return run.toResponse()
    }

    suspend fun fetchTable(name: String, start: Int, count: Int, columnStart: Int, columnCount: Int): JsonNode {
        // Only the kernel reference is read under the lock, so a slow query does not hold up
        // message handling.
        val k = stateMutex.withLock { kernel }
            ?: throw CodedException(409, "The kernel is not running: run the notebook's cells first.")
        // A table query still pending after tableTimeout is reported as a busy kernel.
        return withTimeoutOrNull(tableTimeout) {
            NotebookInspector.queryTable(k.transport, name, start, count, columnStart, columnCount)
        } ?: throw CodedException(409, "The kernel is busy. Try again once its cells have run.")
    }

    suspend fun interruptRuns() {
        val k = stateMutex.withLock {
            // The flag makes completeRun report "interrupted" unless the reply turns out to be
            // "ok"; the interrupt itself is sent after the lock is released.
            cells.values.filter { it.active }.forEach { it.interrupted = true }
            kernel
        }
        k?.interrupt()
    }

    suspend fun restart() {
        shutdownMutex.withLock { shutdownKernel(status = "off") }
        // If another caller started a kernel between the two steps, startKernel returns that one.
        startKernel()
    }

    suspend fun stop() {
        shutdownMutex.withLock { shutdownKernel(status = "off") }
    }

    suspend fun dispose() {
        stop()
        // Cancelling scope after stop also ends any pending cleanup or variable refresh.
        scope.cancel()
    }


    // Returns the running kernel if there is one. With no python in the plan, publishes the plan's
    // state and throws 409; a FixException during startup cancels the start scope and publishes
    // the error's code as status, along with its message and fix.
    private suspend fun startKernel(): KernelSession = shutdownMutex.withLock {
        kernel?.let { return@withLock it }
        val plan = kernelLauncher.resolvePlan(workingDirectory, notebookPath)
        if (plan.python == null) {
            updateKernelState(plan.state)
            throw CodedException(409, plan.state.message ?: "The kernel cannot start.")
        }
        updateKernelState(plan.state.copy(status = "starting", message = null, fix = null))
        // This child of supervisorJob becomes kernelScope, so shutdownKernel can cancel everything
        // started for this kernel.
        val startScope = CoroutineScope(scope.coroutineContext + SupervisorJob(supervisorJob))
        val k = try {
            kernelLauncher.startSession(plan, startScope)
        } catch (error: FixException) {
            startScope.cancel()
            updateKernelState(
                plan.state.copy(status = error.code, message = error.message, fix = error.fix)
            )
            throw CodedException(409, error.message)
        }
        // Reads language_info.version from the startup message content; a missing or non-string
        // value keeps the plan's version.
        val version = k.message.content.path("language_info").path("version")
        // The kernel is published only after startSession succeeds, so fetchTable and updateWidget
        // see null while it is starting.
        stateMutex.withLock {
            kernel = k
            kernelScope = startScope
        }
        updateKernelState(
            plan.state.copy(
                status = "idle",
                version = if (version.isString) version.stringValue() else plan.state.version,
                message = null,
                fix = null
            )
        )
        startScope.launch {
            // Handles traffic not read by a run collector, such as status changes, comm messages
            // and outputs of other requests.
            k.transport.messages.collect { message -> stateMutex.withLock { handleMessage(message) } }
        }
        // A failing waitForExit yields a null exit code, which is logged as "?".
        startScope.launch { onKernelExited(k, runCatching { k.waitForExit() }.getOrNull()) }
        k
    }

    // Clearing kernel first makes onKernelExited ignore the exit this causes. Active runs end as
    // "interrupted", each widget gets a null WidgetChanged so clients drop it, and the disconnect
    // and scope cancel run outside stateMutex.
    private suspend fun shutdownKernel(status: String) {
        val k: KernelSession?
        val ks: CoroutineScope?
        stateMutex.withLock {
            k = kernel
            ks = kernelScope
            kernel = null
            kernelScope = null
            finishAllRuns(state = "interrupted", message = null)
            widgets.comms.keys.forEach { id -> emitEvent { NotebookEvent.WidgetChanged(it, id, null) } }
            widgets.clear()
            clearVariables()
        }
        k?.disconnect()
        ks?.cancel()
        updateKernelState(kernelState.copy(status = status, message = null, fix = null))
    }

    private suspend fun onKernelExited(k: KernelSession, code: Int?) {
        val exitedScope = stateMutex.withLock {
            // Only the current kernel is handled; after a shutdown or restart, kernel no longer
            // matches and the exit is ignored.
            if (kernel !== k) return
            kernel = null
            finishAllRuns(state = "dead", message = "The kernel stopped while it ran.")
            clearVariables()
            kernelState = kernelState.copy(
                status = "dead",
                message = "The kernel stopped by itself. Restart it to run cells again."
            )
            emitEvent { NotebookEvent.KernelChanged(it, kernelState) }
            val current = kernelScope
            kernelScope = null
            current
        }
        // Logs the exit code and the kernel's last ten output lines.
        System.err.println(
            "Notebook kernel for $notebookPath exited (${code ?: "?"}): " +
                k.outputLines.takeLast(10).joinToString(" | ")
        )
        k.disconnect()
        exitedScope?.cancel()
    }


    private fun acquireClient() {
        activeClients.incrementAndGet()
        // A returning client cancels any idle shutdown that is still waiting.
        cleanupJob.getAndSet(null)?.cancel()
    }

    private suspend fun releaseClient() {
        // Only the last client to leave can schedule cleanup; if runs are still active,
        // completeRun schedules it when the last one ends.
        if (activeClients.decrementAndGet() > 0) return
        // A cancelled collector still waits for the lock, so the cleanup is not lost.
        withContext(NonCancellable) {
            stateMutex.withLock {
                if (cells.values.none { it.active }) scheduleCleanup()
            }
        }
    }

    private fun scheduleCleanup() {
        // Started lazily so the job is stored in cleanupJob before it can run; storing it cancels
        // any older pending cleanup.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            delay(cleanupDelay)
            // Checked again after the delay, because a client or a new run may have arrived in the
            // meantime.
            val idle = stateMutex.withLock {
                activeClients.get() == 0 && cells.values.none { it.active }
            }
            if (idle) stop()
        }
        cleanupJob.getAndSet(job)?.cancel()
        job.start()
    }


    // Called under stateMutex, from completeRun. A newer refresh cancels the older one; a failure
    // or a timeout after variablesTimeout leaves the variables as they were.
    private fun refreshVariables() {
        val k = kernel ?: return
        val job = scope.launch(start = CoroutineStart.LAZY) {
            val response = runCatching { withTimeoutOrNull(timeout = variablesTimeout) { NotebookInspector.listVariables(k.transport) } }
                .getOrNull() ?: return@launch
            stateMutex.withLock {
                // The result is dropped if the kernel changed meanwhile, or if it equals what
                // clients already have.
                if (kernel !== k || response == variables) return@launch
                variables = response
                emitEvent { NotebookEvent.VariablesChanged(it, response) }
            }
        }
        variablesJob.getAndSet(job)?.cancel()
        job.start()
    }

    private fun clearVariables() {
        variablesJob.getAndSet(null)?.cancel()
        // Emits only when something was shown, so repeated clears send no event.
        if (variables.variables.isEmpty() && variables.more == 0) return
        variables = NotebookVariablesResponse()
        emitEvent { NotebookEvent.VariablesChanged(it, variables) }
    }


    private fun finishAllRuns(state: String, message: String?) {
        // Every active run is finished with the same state and message.
        val active = cells.filterValues { it.active }.values.toList()
        for (run in active) finishRun(run, state, message)
    }

    private fun finishRun(run: CellRunRecord, state: String, message: String?) {
        run.state = state
        run.finishedAt = clock()
        // Example: startedAt 1000 and finishedAt 3400 give 2.4, shown as "Ran in 2.4 s."; a run
        // that never started has no duration and gets an empty success text.
        val duration = run.startedAt?.let { (run.finishedAt!! - it) / 1000.0 }
        when (state) {
            "done" -> run.notify.writeSuccess(
                duration?.let { "Ran in ${"%.1f".format(it)} s." } ?: ""
            )
            "error" -> run.notify.writeError(
                run.errorSummary?.takeIf { it.isNotEmpty() } ?: "It raised an error."
            )
            "dead" -> run.notify.writeError(
                message ?: "The kernel stopped while it ran."
            )
            else -> run.notify.writeEmpty()
        }
        emitRunState(run)
    }

    private fun emitRunState(run: CellRunRecord) {
        // State changes of a forgotten, older run are not sent to clients.
        if (latestRunIds[run.cellId] != run.runId) return
        val response = run.toResponse()
        emitEvent { NotebookEvent.RunChanged(it, response) }
    }

    // Also drops the run's display references, so update_display_data no longer targets it.
    private fun forgetRun(runId: String) {
        cells.remove(runId)
        dropDisplayRefs(runId)
    }

    private fun dropDisplayRefs(runId: String) {
        displayRefs.values.forEach { refs -> refs.removeAll { (run, _) -> run == runId } }
    }


    private fun emitEvent(build: (Long) -> NotebookEvent) {
        // The caller must hold stateMutex because seq is shared; the number is assigned even if
        // the buffer later drops the event.
        seq += 1
        events.tryEmit(build(seq))
    }

    private suspend fun updateKernelState(state: KernelStateResponse) = stateMutex.withLock {
        kernelState = state
        emitEvent { NotebookEvent.KernelChanged(it, kernelState) }
    }

    private suspend fun snapshot(): NotebookEvent.Snapshot = stateMutex.withLock {
        // Only each cell's latest run is included, and outputs and widget states are deep-copied
        // so later changes cannot alter a snapshot already sent.
        val runs = cells.values
            .filter { latestRunIds[it.cellId] == it.runId }
            .map { run ->
                NotebookEvent.RunWithOutputs(
                    run.toResponse(),
                    run.outputs.getOutputs().map { it.deepCopy() })
            }
        NotebookEvent.Snapshot(
            seq = seq,
            kernel = kernelState,
            runs = runs,
            widgets = widgets.comms.mapValues { (_, state) -> state.deepCopy() },
            variables = variables
        )
    }

    // Checks the kernel and the comm under the lock. An "update" is applied to local widget state
    // and emitted before the message goes to the kernel, and the replies are collected in
    // kernelScope; if that scope is already gone, the handle is closed at once.
    suspend fun updateWidget(id: String, message: ObjectNode) {
        val k = stateMutex.withLock {
            val k = kernel
                ?: throw CodedException(
                    409,
                    "The kernel is not running: run the cell again to bring its widgets back."
                )
            if (!widgets.hasComm(id)) {
                throw CodedException(
                    409,
                    "The kernel no longer holds this widget: run its cell again."
                )
            }
            if (OutputNodes.getString(message, "method") == "update") {
                widgets.applyUpdate(id, message.path("state"))?.let { update ->
                    val copy = update.deepCopy()
                    emitEvent { NotebookEvent.WidgetChanged(it, id, copy) }
                }
            }
            k
        }
        val handle = k.transport.widget(id, message)
        val ks = kernelScope
        if (ks == null) {
            handle.close()
            return
        }
        ks.launch {
            try {
                handle.messages.collect { reply -> stateMutex.withLock { handleBroadcast(reply) } }
            } finally {
                handle.close()
            }
        }
    }


    private fun handleMessage(message: ChannelMessage) {
        val msg = message.message
        // Status is handled first; the remaining messages go to a known run, to the comm registry,
        // or to widget output capture, in that order.
        if (msg.type == "status") {
            handleStatus(msg)
            return
        }
        val run = cells[msg.parentId]
        when {
            run != null -> handleOutputMessage(run, msg)
            msg.type.startsWith("comm_") -> handleCommMessage(msg)
            else -> applyWidgetUpdate(msg)
        }
    }

    // Replies to a widget message belong to no run, so they only update status or widgets.
    private fun handleBroadcast(message: ChannelMessage) {
        val msg = message.message
        when {
            msg.type == "status" -> handleStatus(msg)
            msg.type.startsWith("comm_") -> handleCommMessage(msg)
            else -> applyWidgetUpdate(msg)
        }
    }

    private fun handleCellMessage(run: CellRunRecord, message: ChannelMessage) {
        val msg = message.message
        val content = msg.content
        // A busy status or execute_input moves the run from queued to running; an execute_reply
        // counts only from the shell channel, and any other type is treated as output.
        when (msg.type) {
            "status" -> {
                handleStatus(msg)
                if (JupyterMessage.stringField(content, "execution_state") == "busy") startCell(run)
            }
            "execute_input" -> {
                startCell(run)
                content.path("execution_count").let { if (it.isNumber) run.executionCount = it.asInt() }
                emitRunState(run)
            }
            "execute_reply" -> if (message.channel == KernelChannel.SHELL) {
                run.reply = JupyterMessage.stringField(content, "status")
                content.path("execution_count").let { if (it.isNumber) run.executionCount = it.asInt() }
            }
            else -> handleOutputMessage(run, msg)
        }
    }

    private fun handleOutputMessage(run: CellRunRecord, message: JupyterMessage) {
        // Output captured by a widget belongs to that widget and is not added to the cell.
        if (applyWidgetUpdate(message)) return
        val content = message.content
        val changes = when (message.type) {
            "stream" -> run.outputs.appendStream(
                OutputNodes.getString(content, "name").ifEmpty { "stdout" },
                OutputNodes.getString(content, "text")
            )
            "display_data" -> addOutput(
                run, OutputNodes.createDisplayData(content), OutputNodes.getDisplayId(content)
            )
            "execute_result" -> addOutput(
                run, OutputNodes.createExecuteResult(content), OutputNodes.getDisplayId(content)
            )
            "update_display_data" -> {
                updateDisplayData(content)
                emptyList()
            }
            "error" -> {
                // Example: ename "ValueError" with evalue "bad" gives "ValueError: bad"; an empty
                // evalue gives "ValueError".
                run.errorSummary = listOf(
                    OutputNodes.getString(content, "ename"),
                    OutputNodes.getString(content, "evalue")
                ).filter { it.isNotEmpty() }.joinToString(": ")
                if (OutputNodes.getString(content, "ename") == "KeyboardInterrupt") {
                    run.interrupted = true
                }
                run.outputs.addOutput(OutputNodes.createErrorOutput(content))
            }
            "clear_output" -> run.outputs.clearOutputs(content.path("wait").asBoolean(false))
            "comm_open" -> {
                handleCommMessage(message)
                emptyList()
            }
            "comm_msg" -> {
                handleCommMessage(message)
                emptyList()
            }
            "comm_close" -> {
                handleCommMessage(message)
                emptyList()
            }
            else -> emptyList()
        }
        // addOutput already drops display references on a reset for these two types.
        if (message.type !in setOf("display_data", "execute_result")) {
            // A reset changes output indices, so this run's stored display references are no
            // longer valid.
            if (changes.any { it is OutputChange.Reset }) dropDisplayRefs(run.runId)
        }
        emitOutputChanges(run, changes)
    }

    private fun addOutput(
        run: CellRunRecord,
        output: ObjectNode,
        displayId: String?
    ): List<OutputChange> {
        val changes = run.outputs.addOutput(output)
        if (changes.any { it is OutputChange.Reset }) dropDisplayRefs(run.runId)
        // The reference is kept only if the node just added is the last entry, checked by
        // identity; its index is entryCount - 1.
        if (displayId != null && run.outputs.getOutput(run.outputs.entryCount - 1) === output) {
            displayRefs.getOrPut(displayId) { mutableListOf() }
                .add(run.runId to run.outputs.entryCount - 1)
        }
        return changes
    }

    private fun updateDisplayData(content: JsonNode) {
        val displayId = OutputNodes.getDisplayId(content) ?: return
        // Runs that were forgotten, and indices with no output, are skipped.
        for ((runId, index) in displayRefs[displayId].orEmpty()) {
            val run = cells[runId] ?: continue
            val existing = run.outputs.getOutput(index) ?: continue
            val changes = run.outputs.replaceOutput(
                index, OutputNodes.withDataAndMetadata(existing, content)
            )
            emitOutputChanges(run, changes)
        }
    }

    private fun applyWidgetUpdate(message: JupyterMessage): Boolean {
        val (id, state) = widgets.handleOutput(message.parentId, message.type, message.content)
            ?: return false
        val copy = state.deepCopy()
        emitEvent { NotebookEvent.WidgetChanged(it, id, copy) }
        return true
    }

    private fun handleCommMessage(message: JupyterMessage) {
        val (id, state) = widgets.handleComm(message.type, message.content) ?: return
        val copy = state?.deepCopy()
        emitEvent { NotebookEvent.WidgetChanged(it, id, copy) }
    }

    private fun emitOutputChanges(run: CellRunRecord, changes: List<OutputChange>) {
        // Changes to an older run's outputs are not sent; replaced outputs are copied so the event
        // does not share the live node.
        if (latestRunIds[run.cellId] != run.runId) return
        for (change in changes) when (change) {
            is OutputChange.Reset -> emitEvent {
                NotebookEvent.OutputsSet(it, run.runId, run.cellId, change.outputs)
            }
            is OutputChange.Replaced -> {
                val output = change.output.deepCopy()
                emitEvent {
                    NotebookEvent.OutputSet(it, run.runId, run.cellId, change.index, output)
                }
            }
            is OutputChange.Edited -> emitEvent {
                NotebookEvent.StreamEdited(
                    it, run.runId, run.cellId, change.index, change.name, change.at, change.text
                )
            }
        }
    }

    private fun handleStatus(message: JupyterMessage) {
        when (JupyterMessage.stringField(message.content, "execution_state")) {
            "busy" -> {
                // The check on kernel keeps status messages that arrive after a shutdown from
                // overriding "off", and an unchanged status emits nothing.
                if (kernelState.status != "busy" && kernel != null) {
                    kernelState = kernelState.copy(status = "busy")
                    emitEvent { NotebookEvent.KernelChanged(it, kernelState) }
                }
            }
            "idle" -> {
                if (kernelState.status != "idle" && kernel != null) {
                    kernelState = kernelState.copy(status = "idle")
                    emitEvent { NotebookEvent.KernelChanged(it, kernelState) }
                }
            }
        }
    }

    private fun startCell(run: CellRunRecord) {
        // Only a queued run starts, so a second busy status or execute_input changes nothing.
        if (run.state != "queued") return
        run.state = "running"
        run.startedAt = clock()
        // Opens the run's notification, which finishRun closes with success, error or empty.
        run.notify = notifier.begin(
            Work(
                group = "notebook-run",
                title = "$notebookName, cell ${run.index}",
                working = workingDirectory.toString(),
                link = Link.forPath(notebookPath)
            )
        )
        emitRunState(run)
    }

    // Settles a run from its shell reply; once no run is active, either schedules the
    // idle shutdown (no clients left) or refreshes the variable view.
    private fun completeRun(run: CellRunRecord) {
        if (!run.active) return
        val state = when {
            // Example: interrupted with reply "error" gives "interrupted", while interrupted with
            // "ok" gives "done"; with no reply at all, the run stays active.
            run.interrupted && run.reply != "ok" -> "interrupted"
            run.reply == "ok" -> "done"
            run.reply == "error" -> "error"
            run.reply == "aborted" -> "aborted"
            else -> return
        }
        finishRun(run, state, null)
        if (cells.values.none { it.active }) {
            if (activeClients.get() == 0) {
                scheduleCleanup()
            } else {
                refreshVariables()
            }
        }
    }

    private companion object {
        /**
         * How long a variable listing may take before the refresh is dropped.
         */
        val variablesTimeout = 10.seconds
        /**
         * How long a table query may take before fetchTable reports the kernel as busy.
         */
        val tableTimeout = 30.seconds
    }
}
