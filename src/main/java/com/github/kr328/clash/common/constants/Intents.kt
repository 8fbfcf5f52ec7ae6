package com.github.kr328.clash.common.constants

object Intents {
    private const val PREFIX = "com.kk.beauty.intent.action."

    const val ACTION_TOGGLE_CLASH = PREFIX + "TOGGLE_CLASH"
    const val ACTION_START_CLASH = PREFIX + "START_CLASH"
    const val ACTION_STOP_CLASH = PREFIX + "STOP_CLASH"

    const val ACTION_SERVICE_RECREATED = PREFIX + "SERVICE_RECREATED"
    const val ACTION_CLASH_STARTED = PREFIX + "CLASH_STARTED"
    const val ACTION_CLASH_STOPPED = PREFIX + "CLASH_STOPPED"
    const val ACTION_PROFILE_CHANGED = PREFIX + "PROFILE_CHANGED"
    const val ACTION_PROFILE_UPDATE_COMPLETED = PREFIX + "PROFILE_UPDATE_COMPLETED"
    const val ACTION_PROFILE_UPDATE_FAILED = PREFIX + "PROFILE_UPDATE_FAILED"
    const val ACTION_PROFILE_LOADED = PREFIX + "PROFILE_LOADED"

    /** Extras of the broadcasts above. */
    const val EXTRA_UUID = "uuid"
    const val EXTRA_REASON = "reason"
}
