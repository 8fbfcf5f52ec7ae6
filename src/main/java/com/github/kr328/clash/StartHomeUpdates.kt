/*
 * Checks remote config for a newer app version while the activity is started. A newer version is
 * stored on the activity and flagged in the prompt gate, ending the loop, while failures are
 * logged and retried. Each round then marks the check finished and re-renders prompts.
 */
package com.github.kr328.clash

import android.util.Log
import com.github.kr328.clash.updates.RemoteUpdateChecker
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Polls the remote update configuration every 30 seconds until a newer version is found.
internal suspend fun CoroutineScope.startHomeUpdates(activity: MainActivity) {
    // The loop ends once the scope is cancelled or the activity is no longer started.
    while (isActive && activity.activityStarted) {
        try {
            val config = RemoteUpdateChecker.fetch()
            if (config == null) {
                Log.i("RemoteUpdate", "Update disabled or configuration invalid")
            } else {
                val newer = config.isNewerThan(activity.installedUpdateVersion)
                Log.i("RemoteUpdate", "installed=${activity.installedUpdateVersion} remote=${config.version} newer=$newer")
                if (newer) {
                    activity.pendingApkUpdate = config
                    activity.runtimePromptGate.setApkUpdateRequired(true)
                    // The finally block still runs before returning, so prompts render with the
                    // update already flagged.
                    return
                }
            }
        } catch (error: LinkageError) {
            Log.e("RemoteUpdate", "Cannot load native update entry; check libfwq.so and JNI keep rules", error)
        } catch (error: CancellationException) {
            // Rethrown so the Exception handler below doesn't swallow coroutine cancellation.
            throw error
        } catch (error: Exception) {
            Log.w("RemoteUpdate", "Update check failed; retrying while foreground", error)
        } finally {
            finishUpdateCheck(activity)
        }
        delay(30_000)
    }
}

private fun CoroutineScope.finishUpdateCheck(activity: MainActivity) {
    // Skips the gate and UI updates when finally runs after the scope was cancelled.
    if (isActive) {
        activity.runtimePromptGate.setApkCheckFinished(true)
        activity.renderUpdatePrompts()
    }
}
