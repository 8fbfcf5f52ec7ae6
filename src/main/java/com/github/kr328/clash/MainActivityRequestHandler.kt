/*
 * Dispatches each home-screen request: starting or stopping Clash, switching feature mode, opening
 * settings, opening the group link, or showing and hiding the wardrobe overlay.
 */
package com.github.kr328.clash

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.github.kr328.clash.design.MainDesign
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.servers.WardrobeOverlayService
import com.github.kr328.clash.util.setWardrobeOverlayVisible

internal suspend fun MainActivity.handleRequest(request: MainDesign.Request, design: MainDesign) {
    when (request) {
        MainDesign.Request.ToggleStatus -> {
            // A null or false running flag counts as stopped, so startClash runs.
            if (Remote.broadcasts.clashRunning.value == true) {
                stopClashAndWait(true)
            } else {
                startClash(design)
            }
        }
        MainDesign.Request.UseBeautifyOnly -> switchFeatureMode(false)
        MainDesign.Request.UseFeatures -> switchFeatureMode(true)
        MainDesign.Request.OpenSettings -> design.setSettingsOpen(true)
        MainDesign.Request.OpenOfficialGroup -> {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://community.example/join"))
            // Prefer the QQ app, then any app that can open the link.
            try {
                // Intent(intent) copies the base intent, so the fallback below keeps no package
                // restriction.
                startActivity(Intent(intent).setPackage("com.tencent.mobileqq"))
            } catch (e: ActivityNotFoundException) {
                try {
                    startActivity(intent)
                } catch (e1: ActivityNotFoundException) {
                    // Shown only when neither attempt finds an activity; other exceptions from
                    // startActivity propagate.
                    Toast.makeText(
                        this,
                        "\u6ca1\u6709\u53ef\u6253\u5f00\u6b64\u94fe\u63a5\u7684\u5e94\u7528",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        // Shows the overlay when it is not attached; a null state counts as detached, so it shows.
        MainDesign.Request.ToggleWardrobe -> setWardrobeOverlayVisible(this, WardrobeOverlayService.attached.value != true)
    }
}
