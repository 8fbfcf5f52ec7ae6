/*
 * Inflates the home settings page and exposes its controls, along with callback properties that
 * the owner replaces to learn of taps. Click listeners, not checked-change listeners, fire these
 * callbacks. The state line combines two stored flags, feature mode and running, with a busy flag
 * passed in on each call. setFeatureMode and setConnection each update one flag and redraw the
 * line.
 */
package com.github.kr328.clash.design

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.kk.beauty.R

/**
 * The settings page inside the home screen (design_home_settings). Switches report only the
 * user's taps, so setting them from code never calls back.
 */
class HomeSettingsPage(context: Context) {
    enum class Action {
        FeatureMode,
        AdvancedSettings,
    }

    /**
     * Inflated with no parent, so the owner must add root to a container itself.
     */
    val root: View = LayoutInflater.from(context).inflate(R.layout.design_home_settings, null, false)
    val secondary = ContextCompat.getColor(context, R.color.nt_home_secondary)
    val green = ContextCompat.getColor(context, R.color.nt_home_green)
    val welcome: CompoundButton = root.findViewById(R.id.settings_welcome)
    val skipCharity: CompoundButton = root.findViewById(R.id.settings_skip_charity)
    val battleName: CompoundButton = root.findViewById(R.id.settings_battle_name)
    val permissionValue: TextView = root.findViewById(R.id.settings_permission_value)
    val overlay: CompoundButton = root.findViewById(R.id.settings_overlay)
    val engineValue: TextView = root.findViewById(R.id.settings_engine_value)
    private val stateValue: TextView = root.findViewById(R.id.settings_state_value)
    private var featureMode = false
    private var running = false

    /**
     * Each callback does nothing by default, so a tap made before the owner assigns it is lost.
     */
    var onWelcomeChanged: (Boolean) -> Unit = {}
    var onSkipCharityChanged: (Boolean) -> Unit = {}
    var onBattleNameChanged: (Boolean) -> Unit = {}
    var onPermissionClick: () -> Unit = {}
    var onWardrobeChecked: () -> Unit = {}
    var onResetPanel: () -> Unit = {}
    var onAction: (Action) -> Unit = {}

    init {
        // CompoundButton toggles before its click listener runs, so the callback receives the new
        // checked state.
        welcome.setOnClickListener { onWelcomeChanged(welcome.isChecked) }
        skipCharity.setOnClickListener { onSkipCharityChanged(skipCharity.isChecked) }
        battleName.setOnClickListener { onBattleNameChanged(battleName.isChecked) }
        // No state is passed; the owner can set the check mark afterwards with forceOverlay.
        overlay.setOnClickListener { onWardrobeChecked() }
        root.findViewById<View>(R.id.settings_permission).setOnClickListener { onPermissionClick() }
        root.findViewById<View>(R.id.settings_reset_panel).setOnClickListener { onResetPanel() }
        root.findViewById<View>(R.id.settings_mode).setOnClickListener { onAction(Action.FeatureMode) }
        root.findViewById<View>(R.id.settings_advanced).setOnClickListener { onAction(Action.AdvancedSettings) }
        // Stays disabled until setBattleName reports it ready.
        battleName.isEnabled = false
    }

    fun setBattleName(enabled: Boolean, ready: Boolean, saving: Boolean) {
        battleName.isChecked = enabled
        // Enabled only when ready and not saving. For example, ready true with saving true leaves
        // it disabled at alpha 0.55.
        battleName.isEnabled = ready && !saving
        battleName.alpha = if (battleName.isEnabled) 1.0f else 0.55f
    }

    fun forceOverlay(checked: Boolean) {
        overlay.isChecked = checked
    }

    fun setFeatureMode(enabled: Boolean, busy: Boolean) {
        featureMode = enabled
        renderState(busy)
    }

    fun setConnection(running: Boolean, busy: Boolean) {
        this.running = running
        renderState(busy)
    }

    /**
     * busy outranks running. With busy true the busy text shows whatever running is; otherwise
     * running picks connected or stopped. busy is not stored, so every caller passes the current
     * value.
     */
    private fun renderState(busy: Boolean) {
        val context = root.context
        stateValue.text = context.getString(
            R.string.nt_settings_state,
            context.getString(if (featureMode) R.string.nt_settings_mode_features else R.string.nt_settings_mode_beautify),
            context.getString(if (busy) R.string.nt_settings_busy else if (running) R.string.nt_home_connected else R.string.nt_home_stopped),
        )
    }
}
