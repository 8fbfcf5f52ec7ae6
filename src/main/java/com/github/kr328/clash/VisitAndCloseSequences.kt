package com.github.kr328.clash

import com.github.kr328.clash.servers.LuaWeaponFeaturesPanel

internal fun MainActivity.markWelcomed(visit: Long) {
    welcomedVisit = visit
}

// The close request is still current only if no newer sequence was started.
internal fun LuaWeaponFeaturesPanel.isCurrentClose(requested: Long): Boolean {
    // Both counters must equal the request; either one advancing makes this false.
    return sequence == requested && closeSequence == requested
}
