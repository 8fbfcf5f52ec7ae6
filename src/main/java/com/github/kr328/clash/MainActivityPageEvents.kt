/*
 * Toggles back-to-home handling with sub-page state and restarts home updates once the startup
 * intro ends.
 */
package com.github.kr328.clash

import com.github.kr328.clash.startup.WelcomeAudio

internal fun MainActivity.onSubPageOpenChanged(open: Boolean) {
    returnToHome.isEnabled = open
    if (open) {
        WelcomeAudio.stop(this)
    } else {
        window.decorView.post { onHomeVisible() }
    }
}

internal fun MainActivity.onStartupIntroFinished(completed: Boolean) {
    startupIntro = null
    // Skipped when the activity stopped or is finishing meanwhile.
    if (activityStarted && !isFinishing && !isDestroyed) {
        startHomeUpdates()
        window.decorView.post { onHomeVisible() }
    }
}
