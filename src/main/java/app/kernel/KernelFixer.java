package app.kernel;

import com.altatix.client.response.FixResponse;
import com.altatix.notebook.kernel.KernelPlan;

import java.nio.file.Path;
import java.util.List;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.CoroutineScope;

public interface KernelFixer {

    Object resolvePlan(Path notebook, String kernelSpec, Continuation<? super KernelPlan> continuation);

    Object startSession(KernelPlan plan, CoroutineScope scope, Continuation<? super KernelSession> continuation);

    /**
     * Implementers that do not override this get a null result, so callers must handle a null
     * FixResponse.
     */
    default Object addPackages(Path notebook, String label, List<String> packages, Continuation<? super FixResponse> continuation) {
        return applyFixDefault(this, notebook, label, packages, continuation);
    }

    // Default implementation offers no fix.
    static Object applyFixDefault(KernelFixer fixer, Path notebook, String code, List<String> expected, Continuation<? super FixResponse> continuation) {
        return null;
    }
}
