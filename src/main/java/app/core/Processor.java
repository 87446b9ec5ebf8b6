/*
 * Declares a model intake and a state-processing step that takes a Kotlin continuation.
 */
package app.core;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface Processor {
    void accept(Object model);

    Object process(Object state, Continuation<? super Unit> feed);
}
