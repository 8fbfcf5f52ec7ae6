package com.github.kr328.clash.usage;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Tracks started activities in a set and queues one usage event per foreground session, timing
 * background gaps with elapsedRealtime.
 */
public final class AppUsageReporter$install$1 implements Application.ActivityLifecycleCallbacks {
    public final AppUsageReporter.Sessions $sessions;
    public final AppUsageReporter.Reporter $reporter;

    public AppUsageReporter$install$1(AppUsageReporter.Sessions sessions, AppUsageReporter.Reporter reporter) {
        this.$sessions = sessions;
        this.$reporter = reporter;
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        long nowElapsed = SystemClock.elapsedRealtime();
        boolean changing = activity.isChangingConfigurations();
        AppUsageReporter.Sessions s = this.$sessions;
        HashSet<Activity> act = (HashSet<Activity>) s.zza;
        // Has an effect only if the activity was not stopped first; otherwise the removal fails
        // and zzb is left unchanged.
        if (act.remove(activity) && act.isEmpty()) {
            Long l;
            if (changing) {
                l = null;
            } else {
                l = nowElapsed;
            }
            s.zzb = l;
        }
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public final void onActivityStarted(Activity activity) {
        long nowElapsed = SystemClock.elapsedRealtime();
        AppUsageReporter.Sessions s = this.$sessions;
        HashSet<Activity> act = (HashSet<Activity>) s.zza;

        // A new session starts on the first activity, or after at least 750 ms in the background
        boolean transitionToForeground = false;
        // Only the first visible activity can start a session; while zzc is false, no background
        // gap is required.
        if (act.add(activity) && act.size() == 1) {
            if (!s.zzc) {
                transitionToForeground = true;
            } else {
                Long mayBackgroundSince = (Long) s.zzb;
                if (mayBackgroundSince != null) {
                    // For example, a stop at 10,000 ms and a start at 10,600 ms gives 600 < 750,
                    // so no event is queued; a start at 10,750 queues one.
                    if (nowElapsed - mayBackgroundSince >= 750L) {
                        transitionToForeground = true;
                    }
                }
            }
            // Cleared on every return, so an old timestamp can't trigger a later session.
            s.zzb = null;
            s.zzc = true;
        }

        if (transitionToForeground) {
            AppUsageReporter.Reporter rep = this.$reporter;
            ConcurrentLinkedDeque<UsageEvent> queue = rep.queue;
            String eventId = UUID.randomUUID().toString();
            // Event time uses the wall clock, unlike the elapsed time used for the gap.
            UsageEvent e = new UsageEvent(System.currentTimeMillis(), eventId);
            queue.addLast(e);
            // Caps the queue at 128 events, dropping the oldest first.
            while (queue.size() > 128) {
                queue.pollFirst();
            }
            rep.wake();
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {}

    @Override
    public final void onActivityPaused(Activity activity) {}

    @Override
    public final void onActivityStopped(Activity activity) {
        long nowElapsed = SystemClock.elapsedRealtime();
        boolean changing = activity.isChangingConfigurations();
        AppUsageReporter.Sessions s = this.$sessions;
        HashSet<Activity> act = (HashSet<Activity>) s.zza;
        if (act.remove(activity) && act.isEmpty()) {
            Long l;
            // A configuration change leaves zzb null, so the recreated activity continues the
            // session instead of starting a new one.
            if (changing) {
                l = null;
            } else {
                l = nowElapsed;
            }
            s.zzb = l;
        }
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
