/*
 * Holds one process-wide ForegroundRuntimeUpdateScheduler, built once when the class loads and
 * returned by getForeground on every call. The scheduler's coroutine scope runs on the main
 * thread's immediate dispatcher, and its failures go to foregroundFailed, which logs them.
 */
package com.github.kr328.clash.updates;

import android.util.Log;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.DelayKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

public final class NativeRuntimeUpdateScheduling {
    private static final ForegroundRuntimeUpdateScheduler foreground;
    public static final NativeRuntimeUpdateScheduling INSTANCE;

    static {
        INSTANCE = new NativeRuntimeUpdateScheduling();
        // SupervisorJob keeps one failed child coroutine from cancelling the scope and its
        // siblings. The 5 * 60 * 1000L argument is 300000 ms, and DelayKt::delay is passed in as
        // the suspend wait function.
        foreground = new ForegroundRuntimeUpdateScheduler(
                CoroutineScopeKt.CoroutineScope(
                        SupervisorKt.SupervisorJob(null)
                                .plus(Dispatchers.getMain().getImmediate())
                ),
                5 * 60 * 1000L,
                (Function2<Long, Continuation<? super Unit>, Object>) DelayKt::delay,
                (Function1<Exception, Unit>) NativeRuntimeUpdateScheduling::foregroundFailed
        );
    }

    private NativeRuntimeUpdateScheduling() {
    }

    public final ForegroundRuntimeUpdateScheduler getForeground() {
        return foreground;
    }

    /**
     * Logs a warning under the RuntimeUpdate tag and does not rethrow. It returns Unit so that it
     * fits the Function1<Exception, Unit> callback type.
     */
    private static final Unit foregroundFailed(final Exception error) {
        Log.w("RuntimeUpdate", "Foreground update callback failed", error);
        return Unit.INSTANCE;
    }
}
