/*
 * Suspends until the status provider no longer reports a current profile, polling every 80
 * milliseconds, and only ever returns true.
 */
package com.github.kr328.clash

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun pollUntilClashStopped(activity: MainActivity): Boolean {
    while (true) {
        // The content resolver call runs on the IO dispatcher, off the caller's thread.
        val stopped = withContext(Dispatchers.IO) {
            val activeProfile = activity.contentResolver.call(
                android.net.Uri.Builder()
                    .scheme(android.content.ContentResolver.SCHEME_CONTENT)
                    .authority(com.github.kr328.clash.common.constants.Authorities.STATUS_PROVIDER)
                    .build(),
                "currentProfile",
                null,
                null
            )
            // A null result from the currentProfile call means no profile is active, which counts
            // as stopped.
            activeProfile == null
        }
        if (stopped) {
            return true
        }
        // Delay is a cancellation point, so cancelling the caller ends this otherwise endless
        // loop.
        delay(80)
    }
}
