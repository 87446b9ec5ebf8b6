package app.coroutine;

import C1.d_2;

import E1.g_2;

import K1.p_2;

import L1.v_2;

import T1.i0_2;

import kotlinx.coroutines.internal.t_2;
import kotlinx.coroutines.internal.y_2;

import z1.k_2;
import z1.l_2;

/**
 * Runs coroutine blocks in the caller's thread without dispatch.
 */
public final class CoroutineLauncher {

    /**
     * Runs r at once in the current thread; a thrown error or a finished value goes to completion,
     * while a suspension marker leaves completion to be resumed later.
     */
    public static final <R, T> void startUndispatched(p_2<? super R, ? super d_2<? super T>, ? extends Object> r, R receiver, d_2<? super T> completion) {
        d_2 c = g_2.a(completion);
        Object result;
        try {
            C1.g_2 context = completion.d();
            // The context is swapped in for the block and always restored in finally, even when
            // the block throws.
            Object oldState = y_2.c(context, null);
            try {
                result = ((p_2) v_2.b(r, 2)).l(receiver, c);
            } finally {
                y_2.a(context, oldState);
            }
        } catch (Throwable th) {
            c.h(k_2.a(l_2.a(th)));
            return;
        }
        if (result != D1.b_2.c()) {
            c.h(k_2.a(result));
        }
    }

    /**
     * Runs block at once and reports the result through the receiver; returns the suspension
     * marker when the result is not final yet.
     */
    public static final <T, R> Object startUndispatchedResult(t_2<? super T> receiver, R r, p_2<? super R, ? super d_2<? super T>, ? extends Object> block) {
        try {
            Object result;
            try {
                result = ((p_2) v_2.b(block, 2)).l(r, receiver);
            } catch (Throwable e) {
                // A thrown error is wrapped, so it goes through the same completion path as a
                // normal result.
                result = new T1.p_2(e, false, 2, null);
            }
            Object complete;
            if (result == D1.b_2.c()) {
                complete = D1.b_2.c();
            } else {
                Object it = receiver.Z(result);
                // This marker means the receiver is still waiting on children, so the caller must
                // suspend.
                if (it == i0_2.b) {
                    complete = D1.b_2.c();
                } else {
                    // An exceptional final state is rethrown to the caller instead of being
                    // returned.
                    if (it instanceof T1.p_2) {
                        throw ((T1.p_2) it).a;
                    }
                    complete = i0_2.h(it);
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
