/*
 * Starts coroutines by intercepting a continuation with its context's dispatcher and resuming it
 * with Unit through the cancellable resume. Any throw while starting is reported to the completion
 * as a failure and then rethrown.
 */
package app.coroutine;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.internal.DispatchedContinuationKt;

public final class CoroutineRunner {

    // Passes the failure to the completion, then rethrows it.
    private static final void resumeWithException(final Continuation<?> receiver, Throwable exception) {
        receiver.resumeWith(ResultKt.createFailure(exception));
        throw sneakyThrow(exception);
    }

    /**
     * Resumes the intercepted continuation with Unit; a failure goes to the completion.
     */
    public static final void startCoroutine(final Continuation<? super Unit> receiver, Continuation<?> completion) {
        try {
            // Interception wraps the continuation for its dispatcher, so the first resume may run
            // elsewhere rather than inline.
            Continuation intercepted = IntrinsicsKt.intercepted(receiver);
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, null);
        } catch (Throwable th) {
            resumeWithException(completion, th);
        }
    }

    /**
     * Default-argument bridge: bit 4 of i marks onCancellation as omitted, and it then becomes
     * null; obj is not read.
     */
    public static void startCoroutineCancellable$default(Function2 receiver, Object r, Continuation completion, Function1 onCancellation, int i, Object obj) {
        if ((i & 4) != 0) {
            onCancellation = null;
        }
        CoroutineRunner.startCoroutineCancellable(receiver, r, completion, onCancellation);
    }

    public static final <R, T> void startCoroutineCancellable(final Function2<? super R, ? super Continuation<? super T>, ? extends Object> receiver, R r, Continuation<? super T> completion, Function1<? super Throwable, Unit> onCancellation) {
        try {
            // Builds a new continuation that runs receiver with r and finishes into completion;
            // nothing runs until the resume below.
            Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(receiver, r, completion));
            // onCancellation goes to the cancellable resume together with the start signal.
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, onCancellation);
        } catch (Throwable th) {
            resumeWithException(completion, th);
        }
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
