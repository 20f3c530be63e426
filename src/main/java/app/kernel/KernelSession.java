package app.kernel;

import com.altatix.jupyter.JupyterMessage;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface KernelSession {

    JupyterChannel getTransport();

    JupyterMessage getMessage();

    Object interrupt(Continuation<? super Unit> continuation);

    /**
     * The exit code comes back as a boxed Integer through the continuation, so this call may suspend.
     */
    Object waitForExit(Continuation<? super Integer> continuation);

    Object disconnect(Continuation<? super Unit> continuation);

    List<String> getOutputLines();
}
