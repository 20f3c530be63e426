/*
 * Declares the operations a caller performs on a notebook's kernel. Each one is addressed by a
 * folder plus either a file name or a request object. They cover querying, interrupting,
 * restarting and stopping the kernel, running cells or code, reading tables and console output,
 * and pushing widget updates. Every method except observeEvents follows the Kotlin suspending
 * convention: it takes a Continuation and returns Object. observeEvents returns a Flow of
 * NotebookEvent instead. Because the interface extends AutoCloseable, callers should close the
 * client when done.
 */
package app.kernel;

import com.altatix.client.request.NotebookRunRequest;
import com.altatix.client.request.NotebookTableRequest;
import com.altatix.client.request.NotebookWidgetRequest;
import com.altatix.client.response.CellRunResponse;
import com.altatix.client.response.KernelStateResponse;
import com.altatix.client.response.NotebookConsoleResponse;
import com.altatix.client.response.RunResponse;
import com.altatix.notebook.NotebookEvent;

import java.nio.file.Path;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import tools.jackson.databind.JsonNode;

public interface NotebookClient extends AutoCloseable {

    Object getKernelState(Path folder, String file, Continuation<? super KernelStateResponse> continuation);

    Object runCell(Path folder, NotebookRunRequest request, Continuation<? super CellRunResponse> continuation);

    Object interruptKernel(Path folder, String file, Continuation<? super Unit> continuation);

    Object restartKernel(Path folder, String file, Continuation<? super KernelStateResponse> continuation);

    Object stopKernel(Path folder, String file, Continuation<? super KernelStateResponse> continuation);

    Object executeCode(Path folder, String file, Continuation<? super RunResponse> continuation);

    /**
     * Unlike executeCode, this method also takes a list of package names alongside the file.
     */
    Object runCode(Path folder, String file, List<String> packages, Continuation<? super RunResponse> continuation);

    Object fetchTable(Path folder, NotebookTableRequest request, Continuation<? super JsonNode> continuation);

    Object updateWidget(Path folder, NotebookWidgetRequest request, Continuation<? super Unit> continuation);

    Object fetchConsole(Path folder, String file, Continuation<? super NotebookConsoleResponse> continuation);

    Flow<NotebookEvent> observeEvents(Path folder, String file);
}
