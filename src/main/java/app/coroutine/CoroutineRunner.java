package app.coroutine;

import C1.d_2;

import K1.p_2;

import kotlinx.coroutines.internal.e_2;

import z1.k_2;
import z1.l_2;
import z1.q_2;

public final class CoroutineRunner {

    // Passes the failure to the completion, then rethrows it.
    private static final void resumeWithException(final d_2<?> receiver, Throwable exception) {
        receiver.h(k_2.a(l_2.a(exception)));
        throw sneakyThrow(exception);
    }

    /**
     * Resumes the intercepted continuation with Unit; a failure goes to the completion.
     */
    public static final void startCoroutine(final d_2<? super q_2> receiver, d_2<?> completion) {
        try {
            d_2 intercepted = D1.b_2.b(receiver);
            e_2.c(intercepted, k_2.a(q_2.a), null, 2, null);
        } catch (Throwable th) {
            resumeWithException(completion, th);
        }
    }

    /**
     * Bit 4 of the mask means that onCancellation was left at its default, null.
     */
    public static void startCoroutineCancellable$default(p_2 receiver, Object r, d_2 completion, K1.l_2 onCancellation, int i, Object obj) {
        if ((i & 4) != 0) {
            onCancellation = null;
        }
        CoroutineRunner.startCoroutineCancellable(receiver, r, completion, onCancellation);
    }

    /**
     * Creates the coroutine from receiver and r, intercepts it, and resumes it with Unit, passing
     * onCancellation on.
     */
    public static final <R, T> void startCoroutineCancellable(final p_2<? super R, ? super d_2<? super T>, ? extends Object> receiver, R r, d_2<? super T> completion, K1.l_2<? super Throwable, q_2> onCancellation) {
        try {
            d_2 intercepted = D1.b_2.b(D1.b_2.a(receiver, r, completion));
            e_2.b(intercepted, k_2.a(q_2.a), onCancellation);
        } catch (Throwable th) {
            resumeWithException(completion, th);
        }
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
