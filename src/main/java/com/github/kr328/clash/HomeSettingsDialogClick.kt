/*
 * Handles the clicks of the two settings dialogs that HomeSettingsController builds, chosen by
 * dialogKind: 0 is the feature-mode list and any other value is the panel reset confirmation. The
 * reset clears the stored panel bounds and asks a running overlay service to update its window
 * bounds.
 */
package com.github.kr328.clash

import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import com.github.kr328.clash.design.MainDesign
import com.github.kr328.clash.servers.WardrobeOverlayService
import com.kk.beauty.R

internal class HomeSettingsDialogClick(
    private val controller: HomeSettingsController,
    private val dialogKind: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (dialogKind) {
            0 -> {
                // Here which is the tapped list index, so index 1 requests features and index 0
                // requests beautify only.
                controller.design.request(if (which == 1) MainDesign.Request.UseFeatures else MainDesign.Request.UseBeautifyOnly)
                dialog.dismiss()
            }
            else -> {
                // Forget the saved panel bounds for both orientations
                val editor = controller.host.getSharedPreferences("wardrobe_panel", Context.MODE_PRIVATE).edit()
                // Removes eight keys in all, from width_portrait through top_landscape.
                for (scope in listOf("portrait", "landscape")) {
                    for (key in listOf("width", "height", "left", "top")) {
                        editor.remove(key + "_" + scope)
                    }
                }
                editor.apply()
                val active = WardrobeOverlayService.running
                if (active != null) {
                    active.updateWindowBounds(true)
                }
                Toast.makeText(controller.host, R.string.home_settings_reset_done, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
