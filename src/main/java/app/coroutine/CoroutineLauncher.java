/*
 * Starts a suspending block on the calling thread at once, with no dispatch. startUndispatched
 * works with any completion continuation. It calls the block and passes an immediate value or a
 * thrown error to that continuation; a suspended call resumes the continuation later by itself.
 * startUndispatchedResult uses a ScopeCoroutine as both continuation and job. It returns the final
 * value to the caller, or the suspension marker while the block or its children are still running.
 */
package app.coroutine;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.TypeIntrinsics;
import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.JobSupportKt;
import kotlinx.coroutines.internal.ScopeCoroutine;
import kotlinx.coroutines.internal.ThreadContextKt;

public final class CoroutineLauncher {

    public static final <R, T> void startUndispatched(Function2<? super R, ? super Continuation<? super T>, ? extends Object> r, R receiver, Continuation<? super T> completion) {
        // Every outcome below goes to c, the probed form of completion, which is the same
        // continuation the block is given.
        Continuation c = DebugProbesKt.probeCoroutineCreated(completion);
        Object result;
        try {
            CoroutineContext context = completion.getContext();
            // Puts the completion context's thread-local elements on this thread while the block
            // runs; the finally restores the old state even when the block throws.
            Object oldState = ThreadContextKt.updateThreadContext(context, null);
            try {
                result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(r, 2)).invoke(receiver, c);
            } finally {
                ThreadContextKt.restoreThreadContext(context, oldState);
            }
        } catch (Throwable th) {
            // A synchronous throw is reported as a failed Result instead of reaching the caller.
            c.resumeWith(ResultKt.createFailure(th));
            return;
        }
        // A suspended block resumes c itself later, so only an immediate value is forwarded here.
        if (result != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            c.resumeWith(result);
        }
    }

    public static final <T, R> Object startUndispatchedResult(ScopeCoroutine<? super T> receiver, R r, Function2<? super R, ? super Continuation<? super T>, ? extends Object> block) {
        try {
            Object result;
            try {
                result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(r, receiver);
            } catch (Throwable e) {
                // A throw becomes an unhandled exceptional state, so it passes through the same
                // job completion as a normal value.
                result = new CompletedExceptionally(e, false);
            }
            Object complete;
            if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                complete = IntrinsicsKt.getCOROUTINE_SUSPENDED();
            } else {
                // The job returns a waiting marker while child coroutines are still active;
                // otherwise it returns the final state.
                Object it = receiver.makeCompletingOnce$kotlinx_coroutines_core(result);
                if (it == JobSupportKt.COMPLETING_WAITING_CHILDREN) {
                    complete = IntrinsicsKt.getCOROUTINE_SUSPENDED();
                } else {
                    if (it instanceof CompletedExceptionally) {
                        // A failed final state is rethrown to the caller, not returned.
                        throw ((CompletedExceptionally) it).cause;
                    }
                    complete = JobSupportKt.unboxState(it);
                }
            }
            return complete;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
