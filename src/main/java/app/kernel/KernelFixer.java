/*
 * Declares how a notebook's kernel is prepared and repaired: resolvePlan turns a folder and file
 * into a KernelPlan, startSession launches a KernelSession from that plan within a coroutine
 * scope, and addPackages may install packages.
 */
package app.kernel;

import com.altatix.client.response.FixResponse;
import com.altatix.notebook.kernel.KernelPlan;

import java.nio.file.Path;
import java.util.List;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.CoroutineScope;

public interface KernelFixer {

    Object resolvePlan(Path folder, String file, Continuation<? super KernelPlan> continuation);

    Object startSession(KernelPlan plan, CoroutineScope scope, Continuation<? super KernelSession> continuation);

    /**
     * The default returns null, so there is no FixResponse unless an implementer overrides this
     * method.
     */
    default Object addPackages(Path folder, String file, List<String> packages, Continuation<? super FixResponse> continuation) {
        return addPackagesDefault(this, folder, file, packages, continuation);
    }

    // Default implementation offers no fix.
    static Object addPackagesDefault(KernelFixer fixer, Path folder, String file, List<String> packages, Continuation<? super FixResponse> continuation) {
        return null;
    }
}
