package com.github.kr328.clash.util

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.provider.Settings
import com.github.kr328.clash.common.util.intent
import com.github.kr328.clash.servers.WardrobeOverlayService
import com.github.kr328.clash.service.ClashService
import com.github.kr328.clash.service.TunService

/**
 * Starts the VPN ([tun]) or the plain service. Returns the VPN consent intent while consent is
 * missing, in which case nothing is started.
 */
fun Context.startClashService(tun: Boolean): Intent? {
    if (tun) {
        VpnService.prepare(this)?.let { return it }
        startService(TunService::class.intent)
    } else {
        startService(ClashService::class.intent)
    }
    return null
}

fun Context.stopClashService() {
    stopService(TunService::class.intent)
    stopService(ClashService::class.intent)
}

/** Whether the overlay panel may draw over other apps. */
fun hasWardrobePermission(context: Context): Boolean = Settings.canDrawOverlays(context)

fun setWardrobeOverlayVisible(context: Context, visible: Boolean) {
    val intent = Intent(context, WardrobeOverlayService::class.java)
    if (visible) context.startService(intent) else context.stopService(intent)
}
