/*
 * Applies permission results: the notification result clears its pending flag, and the overlay
 * result may show the wardrobe overlay.
 */
package com.github.kr328.clash

import android.widget.Toast
import androidx.activity.result.ActivityResult
import com.github.kr328.clash.util.hasWardrobePermission
import com.github.kr328.clash.util.setWardrobeOverlayVisible
import com.kk.beauty.R

internal fun MainActivity.onNotificationPermissionResult(granted: Boolean) {
    // Clearing this first lets isHomeIdle report idle again when onHomeVisible runs.
    notificationPending = false
    window.decorView.post { onHomeVisible() }
}

internal fun HomeSettingsController.onOverlayPermissionResult(result: ActivityResult) {
    if (showAfterPermission && hasWardrobePermission(host)) {
        setWardrobeOverlayVisible(host, true)
    } else if (showAfterPermission) {
        Toast.makeText(host, R.string.home_settings_overlay_permission, Toast.LENGTH_SHORT).show()
    }
    // Reset in every case so a later result does not reapply the show.
    showAfterPermission = false
    refresh()
}
