package com.github.kr328.clash.util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.github.kr328.clash.core.SharedFunction

/**
 * Follows the app's activities: the created ones, and the started ones that make the app visible.
 * Each change of visibility goes to the visibility branch of SharedFunction.
 */
object ApplicationObserver {
    /** Any classId outside 0..28 selects the visibility branch. */
    private const val VISIBILITY = -1

    private val visibilityChanged: (Any?) -> Any? = SharedFunction(VISIBILITY)
    private val createdActivities = mutableSetOf<Activity>()
    private val startedActivities = mutableSetOf<Activity>()
    /** Set while a recreation for a configuration change keeps the app in front: the visit goes on. */
    private var recreating = false

    val createdActivitiesSnapshot: Set<Activity>
        get() = createdActivities.toSet()

    /** 0 before the first foreground visit, then a new number for each visit. */
    var foregroundVisit: Long = 0L
        private set

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            createdActivities.add(activity)
        }

        override fun onActivityStarted(activity: Activity) {
            if (startedActivities.add(activity) && startedActivities.size == 1 && !recreating) {
                foregroundVisit += 1
                visibilityChanged(true)
            }
            recreating = false
        }

        override fun onActivityStopped(activity: Activity) {
            if (startedActivities.remove(activity) && startedActivities.isEmpty()) {
                recreating = activity.isChangingConfigurations
                if (!recreating) visibilityChanged(false)
            }
        }

        override fun onActivityDestroyed(activity: Activity) {
            createdActivities.remove(activity)
            onActivityStopped(activity)
        }

        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    fun attach(application: Application) {
        // A new process has no activities yet.
        createdActivities.clear()
        startedActivities.clear()
        recreating = false
        application.registerActivityLifecycleCallbacks(callbacks)
    }
}
