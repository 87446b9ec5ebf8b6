/*
 * Checks the coroutine start helpers of CoroutineLauncher and CoroutineRunner by giving each one
 * three blocks (one returns, one throws, one suspends) and recording in got whatever reaches a
 * completion continuation. A returned value or a thrown exception must reach the completion before
 * the call ends. A suspended block delivers nothing until the test resumes the continuation it
 * kept. The fields got and kept are shared between the completion helper and the suspends block;
 * JUnit builds a fresh instance for each test, so they start empty. The last two tests also drive
 * a dispatcher whose dispatch fails and a job that is already cancelled.
 */
package app.coroutine;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.internal.ScopeCoroutine;
import org.junit.Test;

public class CoroutineHelpersTest {
    /**
     * The marker a suspending block returns in place of a value. None of the tests expects it to
     * reach got; it only comes back to the caller of startUndispatchedResult.
     */
    static final Object SUSPENDED = IntrinsicsKt.getCOROUTINE_SUSPENDED();
    static final IllegalStateException BOOM = new IllegalStateException("boom");
    /**
     * Every outcome that reached a completion. A Result.Failure is stored as its exception, so
     * assertions can compare it with BOOM directly.
     */
    final List<Object> got = new ArrayList<>();
    /**
     * Set by the suspends block. Resuming it later shows the completion still receives the late
     * value after the helper has returned.
     */
    Continuation kept;
    // A block that returns, one that throws, one that keeps its continuation and suspends.
    final Function2<Object, Object, Object> returns = (r, c) -> r + "!";
    final Function2<Object, Object, Object> throwsIt = (r, c) -> { throw BOOM; };
    /**
     * Storing c before returning the marker is what lets the test resume the coroutine once the
     * start call is over.
     */
    final Function2<Object, Object, Object> suspends = (r, c) -> { kept = (Continuation) c; return SUSPENDED; };

    /**
     * Builds a completion with a context the test chooses: empty, unconfined, a failing
     * dispatcher, or unconfined plus a cancelled job. resumeWith does nothing but record into got.
     */
    Continuation<Object> completion(CoroutineContext context) {
        return new Continuation<Object>() {
            public CoroutineContext getContext() { return context; }
            public void resumeWith(Object r) { got.add(r instanceof Result.Failure ? ((Result.Failure) r).exception : r); }
        };
    }

    /**
     * startUndispatched runs each block in the calling thread, so the return and the throw reach
     * done before the call ends. The first assertion is taken before resuming and shows the
     * suspension left done untouched.
     */
    @Test public void startUndispatchedDeliversEachOutcomeToCompletion() {
        Continuation<Object> done = completion(EmptyCoroutineContext.INSTANCE);
        CoroutineLauncher.startUndispatched(returns, "a", done);
        CoroutineLauncher.startUndispatched(throwsIt, "b", done);
        CoroutineLauncher.startUndispatched(suspends, "c", done);
        assertEquals(Arrays.asList("a!", BOOM), got);
        kept.resumeWith("late");
        assertEquals(Arrays.asList("a!", BOOM, "late"), got);
    }

    @Test public void startUndispatchedResultReturnsThrowsOrSuspends() {
        Continuation<Object> outer = completion(EmptyCoroutineContext.INSTANCE);
        // Unlike startUndispatched, startUndispatchedResult returns the value or rethrows the
        // exception to its caller. Neither reaches the scope's completion, which is why got stays
        // empty until the suspended block is resumed.
        assertEquals("a!", CoroutineLauncher.startUndispatchedResult(new ScopeCoroutine<>(EmptyCoroutineContext.INSTANCE, outer), "a", returns));
        try {
            CoroutineLauncher.startUndispatchedResult(new ScopeCoroutine<>(EmptyCoroutineContext.INSTANCE, outer), "b", throwsIt);
            fail();
        } catch (IllegalStateException e) {
            assertSame(BOOM, e);
        }
        // The suspending case returns the marker itself. Only the later resume reaches outer,
        // through the ScopeCoroutine.
        assertSame(SUSPENDED, CoroutineLauncher.startUndispatchedResult(new ScopeCoroutine<>(EmptyCoroutineContext.INSTANCE, outer), "c", suspends));
        assertTrue(got.isEmpty());
        kept.resumeWith("late");
        assertEquals(Arrays.asList("late"), got);
    }

    @Test public void startCoroutineRunsTheCoroutineAndReportsAFailedDispatch() {
        Continuation<Object> done = completion(EmptyCoroutineContext.INSTANCE);
        for (Function2<Object, Object, Object> block : Arrays.asList(returns, throwsIt, suspends)) {
            // createCoroutineUnintercepted wraps each block with done as its completion and
            // startCoroutine runs it. The outcomes arrive just as in the undispatched case.
            CoroutineRunner.startCoroutine(IntrinsicsKt.createCoroutineUnintercepted(block, "x", done), done);
        }
        assertEquals(Arrays.asList("x!", BOOM), got);
        kept.resumeWith("late");
        assertEquals(Arrays.asList("x!", BOOM, "late"), got);
        got.clear();
        // The dispatcher throws from dispatch. startCoroutine must both rethrow that failure and
        // deliver it to the completion, which the single BOOM in got confirms.
        Continuation<Object> broken = completion(new CoroutineDispatcher() {
            public void dispatch(CoroutineContext context, Runnable block) { throw BOOM; }
        });
        try {
            CoroutineRunner.startCoroutine(IntrinsicsKt.createCoroutineUnintercepted(returns, "y", broken), broken);
            fail();
        } catch (IllegalStateException e) {
            assertSame(BOOM, e);
        }
        assertEquals(Arrays.asList(BOOM), got);
    }

    @Test public void startCoroutineCancellableDispatchesAndHandsOnCancellation() {
        Continuation<Object> done = completion(Dispatchers.getUnconfined());
        // The unconfined dispatcher runs each block straight away, so the outcomes are in got
        // before each start call returns.
        CoroutineRunner.startCoroutineCancellable$default(returns, "a", done, null, 4, null);
        CoroutineRunner.startCoroutineCancellable$default(throwsIt, "b", done, null, 4, null);
        CoroutineRunner.startCoroutineCancellable(suspends, "c", done, null);
        assertEquals(Arrays.asList("a!", BOOM), got);
        kept.resumeWith("late");
        assertEquals(Arrays.asList("a!", BOOM, "late"), got);
        got.clear();
        // The job is cancelled before any start. A coroutine started in its context never produces
        // "d!", and each completion receives a cancellation instead.
        CompletableJob job = JobKt.Job(null);
        job.cancel((CancellationException) null);
        List<Object> cancelled = new ArrayList<>();
        Function1<Throwable, Unit> onCancellation = t -> { cancelled.add(t); return Unit.INSTANCE; };
        // Mask bit 4 drops onCancellation; without it, it is called with the job's cause.
        for (int mask : new int[] {4, 0}) {
            CoroutineRunner.startCoroutineCancellable$default(returns, "d", completion(Dispatchers.getUnconfined().plus(job)), onCancellation, mask, null);
        }
        // Two completions, one per mask, each received an outcome. The handler ran only for mask
        // 0, with the same object that completion got.
        assertEquals(2, got.size());
        assertTrue(got.get(0) instanceof CancellationException);
        assertEquals(Arrays.asList(got.get(1)), cancelled);
    }
}
