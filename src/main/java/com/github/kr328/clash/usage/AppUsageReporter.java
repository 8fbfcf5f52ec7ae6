/*
 * Detects when the app comes to the foreground and records each such session as a timestamped
 * event with a random id. SessionTracker receives activity lifecycle callbacks and keeps the set
 * of started activities and the background timestamp in a shared Sessions object. On a new session
 * it appends an event to Reporter's queue and calls wake. wake runs store on a single background
 * thread, which merges the queue into the stored JSON list, drops stale and surplus events, then
 * clears the saved events from the queue.
 */
package com.github.kr328.clash.usage;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;

import com.github.kr328.clash.SharedCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function1;

public abstract class AppUsageReporter {
    /**
     * compareAndSet on this flag lets only the first install call register callbacks, even when
     * called from several threads. A second tracker would count every session twice.
     */
    public static final AtomicBoolean installed;

    static {
        installed = new AtomicBoolean(false);
    }

    /** Counts foreground sessions of the app; installs once per process. */
    public static void install(Application application) {
        if (!installed.compareAndSet(false, true)) {
            return;
        }
        // One Sessions and one Reporter are shared for the life of the process.
        application.registerActivityLifecycleCallbacks(
                new SessionTracker(new Sessions(), new Reporter(application)));
    }

    /** The started activities, since when the app is in the background and whether a session ran. */
    public static final class Sessions {
        /**
         * Activities started but not yet stopped or destroyed. The session is in the foreground
         * while this set is non-empty.
         */
        public HashSet<Activity> startedActivities = new HashSet<>();
        /**
         * elapsedRealtime at the moment the last activity left. It is null while in the foreground
         * and after a configuration change.
         */
        public Long backgroundSince;
        /**
         * False until the first session has been counted, so the very first start needs no
         * background gap.
         */
        public boolean sessionStarted;
    }

    public static final class SessionTracker implements Application.ActivityLifecycleCallbacks {
        public final Sessions sessions;
        public final Reporter reporter;

        public SessionTracker(Sessions sessions, Reporter reporter) {
            this.sessions = sessions;
            this.reporter = reporter;
        }

        @Override
        public final void onActivityDestroyed(Activity activity) {
            // elapsedRealtime is monotonic, so changing the wall clock cannot shorten or stretch
            // the measured background gap.
            long nowElapsed = SystemClock.elapsedRealtime();
            boolean changing = activity.isChangingConfigurations();
            HashSet<Activity> started = sessions.startedActivities;
            // Has an effect only if the activity was not stopped first; otherwise the removal fails
            // and backgroundSince is left unchanged.
            if (started.remove(activity) && started.isEmpty()) {
                Long since;
                if (changing) {
                    since = null;
                } else {
                    since = nowElapsed;
                }
                sessions.backgroundSince = since;
            }
        }

        @Override
        public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public final void onActivityStarted(Activity activity) {
            long nowElapsed = SystemClock.elapsedRealtime();
            HashSet<Activity> started = sessions.startedActivities;

            // A new session starts on the first activity, or after at least 750 ms in the
            // background
            boolean transitionToForeground = false;
            // Only the first visible activity can start a session; while sessionStarted is false,
            // no background gap is required.
            if (started.add(activity) && started.size() == 1) {
                if (!sessions.sessionStarted) {
                    transitionToForeground = true;
                } else {
                    Long mayBackgroundSince = sessions.backgroundSince;
                    // A null value means the app never went to the background, or left only for a
                    // configuration change, so no new session is counted. Example: background at
                    // 10000 and start at 10500 gives 500, so no event; start at 10800 gives 800,
                    // which reaches 750 and counts a session.
                    if (mayBackgroundSince != null) {
                        if (nowElapsed - mayBackgroundSince >= 750L) {
                            transitionToForeground = true;
                        }
                    }
                }
                // Cleared so that the next gap is measured from the next time the app leaves the
                // foreground.
                sessions.backgroundSince = null;
                sessions.sessionStarted = true;
            }

            if (transitionToForeground) {
                ConcurrentLinkedDeque<UsageEvent> queue = reporter.queue;
                // The random id is what store uses to tell queued events apart from stored ones
                // when merging.
                String eventId = UUID.randomUUID().toString();
                // Wall-clock time is used here because StaleFilter compares it with
                // System.currentTimeMillis.
                UsageEvent e = new UsageEvent(System.currentTimeMillis(), eventId);
                queue.addLast(e);
                // If store falls behind, the oldest queued events are dropped; with 129 queued,
                // the first one is polled off.
                while (queue.size() > Reporter.LIMIT) {
                    queue.pollFirst();
                }
                // Each call schedules one store run; a later run finds nothing new and rewrites
                // the same list.
                reporter.wake();
            }
        }

        @Override
        public final void onActivityResumed(Activity activity) {}

        @Override
        public final void onActivityPaused(Activity activity) {}

        @Override
        public final void onActivityStopped(Activity activity) {
            long nowElapsed = SystemClock.elapsedRealtime();
            // Checked before the removal so the flag reflects why this activity is stopping.
            boolean changing = activity.isChangingConfigurations();
            HashSet<Activity> started = sessions.startedActivities;
            if (started.remove(activity) && started.isEmpty()) {
                Long since;
                // A configuration change leaves backgroundSince null, so the recreated activity
                // continues the session instead of starting a new one.
                if (changing) {
                    since = null;
                } else {
                    since = nowElapsed;
                }
                sessions.backgroundSince = since;
            }
        }

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    }

    /**
     * Moves queued events into the app's "usage" preferences on the NT-usage thread, keeping at
     * most 128 fresh events there. The events are kept, not sent anywhere.
     */
    public static final class Reporter {
        /**
         * Caps both the in-memory queue and the stored list.
         */
        static final int LIMIT = 128;

        public final ConcurrentLinkedDeque<UsageEvent> queue = new ConcurrentLinkedDeque<>();
        private final SharedPreferences preferences;
        /**
         * A single thread runs store calls one at a time in submission order.
         */
        private final ExecutorService executor =
                Executors.newSingleThreadExecutor(new UsageThreadFactory());

        Reporter(Context context) {
            preferences = context.getSharedPreferences("usage", Context.MODE_PRIVATE);
        }

        public void wake() {
            executor.execute(this::store);
        }

        /**
         * Synchronized together with store, so a read never sees a write half done. Missing data
         * defaults to the empty array "[]".
         */
        public synchronized ArrayList<UsageEvent> stored() {
            ArrayList<UsageEvent> events = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(preferences.getString("events", "[]"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    events.add(new UsageEvent(item.getLong("startedAt"), item.getString("eventId")));
                }
            } catch (JSONException e) {
                // Unreadable storage starts over empty.
                events.clear();
            }
            return events;
        }

        synchronized void store() {
            ArrayList<UsageEvent> events = stored();
            // Stored ids go in first, so ids.add returns false for a queued event that is already
            // stored and it is not added again.
            HashSet<String> ids = new HashSet<>();
            for (UsageEvent event : events) {
                ids.add(event.eventId);
            }
            for (UsageEvent event : queue) {
                if (ids.add(event.eventId)) {
                    events.add(event);
                }
            }
            StaleFilter stale =
                    new StaleFilter(System.currentTimeMillis());
            // One StaleFilter with a single reference time judges every event against the same
            // instant.
            events.removeIf(event -> (Boolean) stale.invoke(event));
            // Index 0 holds the oldest entries: stored ones come first, then queued ones. With 130
            // events, the first two are removed.
            while (events.size() > LIMIT) {
                events.remove(0);
            }
            JSONArray array = new JSONArray();
            try {
                for (UsageEvent event : events) {
                    array.put(new JSONObject().put("startedAt", event.startedAt).put("eventId", event.eventId));
                }
            } catch (JSONException e) {
                // store runs as a Runnable, which cannot throw a checked exception, so the
                // JSONException is wrapped in an unchecked one.
                throw new IllegalStateException(e);
            }
            // The write happens before the queue is trimmed, so an event leaves the queue only
            // after the commit call.
            preferences.edit().putString("events", array.toString()).commit();
            // What is stored leaves the queue.
            SharedCallback inStorage = new SharedCallback(14, ids);
            queue.removeIf(event -> (Boolean) inStorage.invoke(event));
        }

        static final class UsageThreadFactory implements ThreadFactory {
            @Override
            public final Thread newThread(Runnable r) {
                // A daemon thread does not keep the process alive, and minimum priority keeps this
                // background work behind the UI.
                Thread t = new Thread(r, "NT-usage");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            }
        }

        /**
         * Example with referenceTime 1000000000000: an event at 999395200000 is exactly seven days
         * old and kept, while one ms earlier is stale. Any event after 1000000300000 is also
         * stale.
         */
        static final class StaleFilter implements Function1 {
            public final long referenceTime;

            public StaleFilter(long referenceTime) {
                this.referenceTime = referenceTime;
            }

            @Override
            public final Object invoke(Object object) {
                long startedAt = ((UsageEvent) object).startedAt;
                // Stale: older than 7 days or more than 5 minutes in the future
                return startedAt < this.referenceTime - 604800000L
                        || startedAt > this.referenceTime + 300000;
            }
        }
    }
}
