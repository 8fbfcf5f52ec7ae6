/*
 * Checks usage reporting in two parts. SessionTracker turns activity start and stop callbacks into
 * one event per foreground session, with the main looper's clock advanced to cross the session
 * gap. Reporter drains its queue into storage on its own thread, so the tests poll with await
 * until both the stored list and the queue reach the expected state.
 */
package com.github.kr328.clash.usage

import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUsageReporterTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Up to 250 tries 20 ms apart, about 5 s of wall time, with no looper idling, since storing
     * runs off the main thread.
     */
    private fun <T : Any> await(read: () -> T?): T {
        repeat(250) {
            read()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    @Test fun oneEventPerForegroundSessionIsStoredOnTheUsageThread() {
        val reporter = AppUsageReporter.Reporter(app)
        val sessions = AppUsageReporter.SessionTracker(AppUsageReporter.Sessions(), reporter)
        val (home, settings) = List(2) { Robolectric.buildActivity(Activity::class.java).create().get() }
        val clock = shadowOf(Looper.getMainLooper())

        sessions.onActivityStarted(home)
        sessions.onActivityStarted(settings)
        sessions.onActivityStopped(home)
        sessions.onActivityStopped(settings)
        // 600 ms with nothing started is still inside the 750 ms gap.
        clock.idleFor(Duration.ofMillis(600))
        sessions.onActivityStarted(home) // back within 750 ms: the same session
        sessions.onActivityStopped(home)
        // A full 750 ms gap ends the session, so the next start counts as new.
        clock.idleFor(Duration.ofMillis(750))
        sessions.onActivityStarted(home) // a new session

        // Waits for both conditions together, so the count is read only after the queue is empty.
        val stored = await { reporter.stored().takeIf { it.size == 2 && reporter.queue.isEmpty() } }
        assertEquals(2, stored.map { it.eventId }.toSet().size)
        val now = System.currentTimeMillis()
        assertTrue(stored.all { it.startedAt in now - 60_000..now })
    }

    @Test fun storageKeepsTheNewest128FreshEvents() {
        val reporter = AppUsageReporter.Reporter(app)
        val now = System.currentTimeMillis()
        // One event is 8 days old and one is 10 minutes ahead; both are dropped as not fresh.
        reporter.queue.add(UsageEvent(now - 8L * 24 * 3600 * 1000, "stale"))
        reporter.queue.add(UsageEvent(now + 10 * 60 * 1000, "future"))
        // 130 fresh events exceed the 128 cap, so the oldest two, e0 and e1, are dropped and e2 to
        // e129 are kept in order.
        repeat(130) { reporter.queue.add(UsageEvent(now + it, "e$it")) }
        reporter.wake()

        val stored = await { reporter.stored().takeIf { reporter.queue.isEmpty() } }
        assertEquals((2 until 130).map { "e$it" }, stored.map { it.eventId })
    }
}
