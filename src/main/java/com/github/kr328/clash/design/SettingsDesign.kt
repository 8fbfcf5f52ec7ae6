/*
 * Shows the settings list, bound to this design. Each Request it posts is read by the activity
 * from the requests channel.
 */
package com.github.kr328.clash.design

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.github.kr328.clash.design.databinding.DesignSettingsBinding
import com.github.kr328.clash.design.util.root

/** The settings screen (design_settings): each row asks the activity to open its screen. */
class SettingsDesign(context: Context) : Design<SettingsDesign.Request>(context) {
    enum class Request {
        StartApp, StartNetwork, StartOverride, StartMetaFeature, ExportRecording
    }

    private val binding = DesignSettingsBinding.inflate(LayoutInflater.from(context), context.root, false)

    override val root: View
        get() = binding.root

    init {
        // Gives the layout this design, so its rows can reach the design.
        binding.setSelf(this)
    }
}
