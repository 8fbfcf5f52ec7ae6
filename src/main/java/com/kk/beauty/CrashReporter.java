/*
 * Installs a process-wide handler for uncaught exceptions. The handler writes a short header and
 * the stack trace to a file in app-private storage, logs it, and then hands the crash to whichever
 * handler was registered before.
 */
package com.kk.beauty;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.util.Date;

final class CrashReporter {
    /**
     * Set under the class lock so repeated install calls return early instead of wrapping this
     * handler around itself.
     */
    private static boolean installed;

    private CrashReporter() {
    }

    static synchronized void install(Context context) {
        if (installed) return;
        installed = true;
        // The handler outlives the caller, so it keeps the application context rather than the
        // passed one.
        final Context appContext = context.getApplicationContext();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                // The fixed name means each crash overwrites the file, so only the latest report
                // is kept.
                File crash = new File(appContext.getFilesDir(), "kk-last-crash.txt");
                try (PrintWriter writer = new PrintWriter(crash, "UTF-8")) {
                    writer.println("KK美化 1.9.5 · " + new Date());
                    writer.println("Android " + Build.VERSION.RELEASE + " / SDK " + Build.VERSION.SDK_INT);
                    writer.println("Thread: " + thread.getName());
                    throwable.printStackTrace(writer);
                }
                Log.e("KKUI", "Fatal error saved to " + crash, throwable);
            } catch (Throwable saveError) {
                Log.e("KKUI", "Unable to save fatal error", saveError);
            } finally {
                // Passing the crash on lets the earlier handler run its normal handling. If none
                // existed, the crash is only saved and logged.
                if (previous != null) previous.uncaughtException(thread, throwable);
            }
        });
    }
}
