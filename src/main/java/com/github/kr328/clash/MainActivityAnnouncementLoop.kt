package com.github.kr328.clash

import com.github.kr328.clash.design.MainDesign
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Refreshes the announcement every 30 seconds; after the first round only while the activity is started.
internal suspend fun CoroutineScope.pollAnnouncements(activity: MainActivity, design: MainDesign) {
    var first = true
    while (isActive) {
        // The first round always runs so the announcement loads even before the activity starts.
        if (first || activity.activityStarted) {
            try {
                val list = activity.servers.list()
                design.setAnnouncement(list.announcement.content)
            } catch (e: CancellationException) {
                // Rethrown so cancelling the scope ends the loop instead of being swallowed.
                throw e
            } catch (e: Exception) {
                // A failed refresh is retried on the next round.
            }
        }
        first = false
        delay(30000L)
    }
}
