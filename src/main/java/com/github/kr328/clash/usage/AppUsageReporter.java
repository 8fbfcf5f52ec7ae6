package com.github.kr328.clash.usage;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.github.kr328.clash.HelpActivityExternalSyntheticLambda0;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AppUsageReporter {
    public static final AtomicBoolean installed;

    static {
        // Starts false and is shared across threads, so update it atomically.
        installed = new AtomicBoolean(false);
    }

    /** Counts foreground sessions of the app; installs once per process. */
    public static void install(Application application) {
        if (!installed.compareAndSet(false, true)) {
            return;
        }
        application.registerActivityLifecycleCallbacks(
                new AppUsageReporter$install$1(new Sessions(), new Reporter(application)));
    }

    /** The started activities (zza), since when the app is in the background (zzb) and whether a session ran (zzc). */
    public static final class Sessions {
        public Object zza = new HashSet<Activity>();
        public Object zzb;
        public boolean zzc;
    }

    /**
     * Moves queued events into the app's "usage" preferences on the NT-usage thread, keeping at
     * most 128 fresh events there. The events are kept, not sent anywhere.
     */
    public static final class Reporter {
        static final int LIMIT = 128;

        public final ConcurrentLinkedDeque<UsageEvent> queue = new ConcurrentLinkedDeque<>();
        private final SharedPreferences preferences;
        private final ExecutorService executor =
                Executors.newSingleThreadExecutor(new AppUsageReporter$Reporter$$ExternalSyntheticLambda1());

        Reporter(Context context) {
            preferences = context.getSharedPreferences("usage", Context.MODE_PRIVATE);
        }

        public void wake() {
            executor.execute(this::store);
        }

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
            HashSet<String> ids = new HashSet<>();
            for (UsageEvent event : events) {
                ids.add(event.eventId);
            }
            for (UsageEvent event : queue) {
                if (ids.add(event.eventId)) {
                    events.add(event);
                }
            }
            UsageQueue$$ExternalSyntheticLambda0 stale =
                    new UsageQueue$$ExternalSyntheticLambda0(System.currentTimeMillis());
            events.removeIf(event -> (Boolean) stale.invoke(event));
            while (events.size() > LIMIT) {
                events.remove(0);
            }
            JSONArray array = new JSONArray();
            try {
                for (UsageEvent event : events) {
                    array.put(new JSONObject().put("startedAt", event.startedAt).put("eventId", event.eventId));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            preferences.edit().putString("events", array.toString()).commit();
            // What is stored leaves the queue.
            HelpActivityExternalSyntheticLambda0 inStorage = new HelpActivityExternalSyntheticLambda0(14, ids);
            queue.removeIf(event -> (Boolean) inStorage.invoke(event));
        }
    }
}
