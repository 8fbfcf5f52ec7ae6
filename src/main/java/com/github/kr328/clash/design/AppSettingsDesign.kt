/*
 * Builds the app settings screen from the shared settings layout, with one switch backed by
 * UiStore's hideAppIcon. AppSettingsSwitchListener turns a change of that switch into a
 * HideAppIconChanged request on the design's channel. settingsCommon inflates the shared layout,
 * hands it the design's surface and sets the bar title.
 */
package com.github.kr328.clash.design

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.github.kr328.clash.SharedCallback
import com.github.kr328.clash.design.databinding.DesignSettingsCommonBinding
import com.github.kr328.clash.design.preference.OnChangedListener
import com.github.kr328.clash.design.preference.SwitchImpl
import com.github.kr328.clash.design.preference.preferenceScreen
import com.github.kr328.clash.design.store.UiStore
import com.github.kr328.clash.design.util.root
import com.kk.beauty.R

/** App settings (design_settings_common): the UiStore switches that the home page does not hold. */
class AppSettingsDesign(context: Context, uiStore: UiStore) : Design<AppSettingsDesign.Request>(context) {
    enum class Request {
        HideAppIconChanged
    }

    private val binding = settingsCommon(this, R.string.settings_app)

    override val root: View
        get() = binding.root

    init {
        val hideAppIcon = SwitchImpl(
            context, uiStore::hideAppIcon,
            context.getText(R.string.hide_app_icon), context.getText(R.string.hide_app_icon_summary),
        )
        // SharedCallback(4, this) is given the switch before preferenceScreen places it in the
        // content view.
        SharedCallback(4, this).invoke(hideAppIcon)
        preferenceScreen(binding.content, hideAppIcon)
    }
}

/** Tells the app settings design that a switch changed; switchId 1 is the hide-app-icon switch. */
class AppSettingsSwitchListener(
    private val design: AppSettingsDesign,
    private val switchId: Int,
) : OnChangedListener {
    override fun onChanged() {
        // Any other switchId does nothing. The request goes through Design.request, so it is
        // dropped once the channel is closed.
        if (switchId == 1) design.request(AppSettingsDesign.Request.HideAppIconChanged)
    }
}

/** Inflates design_settings_common for [design], padded from its surface, titled [title]. */
internal fun settingsCommon(design: Design<*>, title: Int): DesignSettingsCommonBinding {
    val context = design.context
    return DesignSettingsCommonBinding.inflate(LayoutInflater.from(context), context.root, false).also {
        // Handing the surface to the binding lets the layout pad itself from the design's insets.
        it.setSurface(design.surface)
        // A layout without the bar title view is left untitled instead of failing.
        it.root.findViewById<TextView>(R.id.activity_bar_title)?.setText(title)
    }
}
