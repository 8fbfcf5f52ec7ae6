/*
 * Connects the home settings page to stored preferences, the overlay permission, the personal
 * profile and modal dialogs. bind() installs the page callbacks and a lifecycle observer, and
 * refresh() copies the current store, permission, overlay and engine state into the page's widgets
 * on every resume and after the permission screen returns. The battle-name switch follows profile
 * changes collected while the activity is started, and battleNameSaving blocks further toggles
 * until a write finishes. Dialogs go through present(), which shows one at a time, and
 * showAfterPermission is written by saveState() and read back in init under the same key.
 */
package com.github.kr328.clash

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.TypedValue
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.asFlow
import androidx.lifecycle.repeatOnLifecycle
import androidx.core.os.bundleOf
import android.os.Bundle
import com.github.kr328.clash.design.HomeSettingsPage
import com.github.kr328.clash.core.fwq.PersonalProfileStore
import com.github.kr328.clash.design.MainDesign
import com.github.kr328.clash.design.store.UiStore
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.servers.FeatureModeStore
import com.github.kr328.clash.servers.ServerRepository
import com.github.kr328.clash.servers.WardrobeOverlayService
import com.github.kr328.clash.util.hasWardrobePermission
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.kk.beauty.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class HomeSettingsController(
    val host: MainActivity,
    val design: MainDesign,
    private val repository: ServerRepository,
) {
    val page = design.settingsPage
    val store = UiStore(host)
    val permission: ActivityResultLauncher<Intent>
    var dialog: AlertDialog? = null
    /**
     * Set by openPermission(true) so that the result callback turns the overlay on once the
     * permission is granted; it is cleared after every result.
     */
    var showAfterPermission = false
    /**
     * Stays false until the first profile read, so switch changes made before then are dropped.
     */
    var battleNameReady = false
    var battleNameEnabled = false
    /**
     * True while saveBattleName runs, so a second toggle cannot start another write.
     */
    var battleNameSaving = false

    init {
        // Reads the Bundle produced by saveState(); a missing bundle or key gives false.
        val restored = host.savedStateRegistry.consumeRestoredStateForKey("home_settings_overlay_permission")
        showAfterPermission = restored?.getBoolean("show") == true
        permission = host.activityResultRegistry.register(
            "home_settings_overlay_permission",
            ActivityResultContracts.StartActivityForResult(),
        ) {
            if (showAfterPermission) {
                if (hasWardrobePermission(host)) {
                    design.request(MainDesign.Request.ToggleWardrobe)
                }
            }
            // Cleared whether or not the permission was granted, then the page is redrawn because
            // the permission row depends on it.
            showAfterPermission = false
            refresh()
        }
    }

    fun bind() {
        page.onWelcomeChanged = { enabled -> store.welcomeAudioEnabled = enabled }
        page.onSkipCharityChanged = { enabled -> store.skipCharityIntro = enabled }
        // The page gets the old value with the saving flag set, and battleNameEnabled changes only
        // when the write succeeds.
        page.onBattleNameChanged = { enabled ->
            if (battleNameReady && !battleNameSaving) {
                val old = battleNameEnabled
                if (enabled != old) {
                    battleNameSaving = true
                    page.setBattleName(old, battleNameReady, true)
                    saveBattleName(enabled)
                }
            }
        }
        page.onPermissionClick = {
            if (hasWardrobePermission(host)) {
                Toast.makeText(host, R.string.nt_settings_granted, Toast.LENGTH_SHORT).show()
            } else {
                // present returns null when another dialog is already up, so enlargeReadingDialog
                // only restyles a dialog that was just shown.
                present(MaterialAlertDialogBuilder(host, R.style.AlwaysCenterDialogTheme)
                    .setTitle(R.string.nt_settings_wardrobe_permission)
                    .setMessage(R.string.permission_wardrobe_message)
                    .setNegativeButton(R.string.nt_settings_later, null)
                    .setPositiveButton(R.string.nt_settings_open_settings) { _, _ -> openPermission(false) })
                    ?.let(::enlargeReadingDialog)
            }
        }
        page.onWardrobeChecked = {
            // A shown overlay can always be turned off; showing it needs the permission and the VPN.
            if (WardrobeOverlayService.attached.value == true ||
                hasWardrobePermission(host) && Remote.broadcasts.clashRunning.value == true) {
                design.request(MainDesign.Request.ToggleWardrobe)
            } else {
                // The toggle was refused, so the switch is shown off again before the reason is
                // given.
                page.forceOverlay(false)
                present(MaterialAlertDialogBuilder(host, R.style.AlwaysCenterDialogTheme)
                    .setTitle(R.string.nt_settings_feature_locked)
                    .setMessage(R.string.nt_settings_feature_locked_message)
                    .setNegativeButton(R.string.nt_settings_later, null))
                    ?.let(::enlargeReadingDialog)
            }
        }
        page.onResetPanel = {
            present(MaterialAlertDialogBuilder(host, R.style.AlwaysCenterDialogTheme)
                .setTitle(R.string.nt_settings_reset_panel)
                .setMessage(R.string.nt_settings_reset_panel_message)
                .setNegativeButton(R.string.nt_settings_later, null)
                .setPositiveButton(R.string.nt_settings_confirm, HomeSettingsDialogClick(this, 1)))
                ?.let(::enlargeReadingDialog)
        }
        host.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> refresh()
                // Dismissing here keeps an open dialog from outliving the activity's window.
                Lifecycle.Event.ON_DESTROY -> dialog?.dismiss()
                else -> Unit
            }
        })
        host.lifecycleScope.launch { bindLifecycle() }
    }

    fun refresh() {
        val welcomeAudioEnabled = store.welcomeAudioEnabled
        val skipCharityIntro = store.skipCharityIntro
        val hasWardrobePermission = hasWardrobePermission(host)
        val attached = WardrobeOverlayService.attached.value == true
        val clashRunning = Remote.broadcasts.clashRunning.value == true
        page.welcome.isChecked = welcomeAudioEnabled
        page.skipCharity.isChecked = skipCharityIntro
        val permissionValue = page.permissionValue
        permissionValue.setText(if (hasWardrobePermission) R.string.nt_settings_granted else R.string.nt_settings_grant)
        permissionValue.setTextColor(if (hasWardrobePermission) page.secondary else page.green)
        val overlay = page.overlay
        overlay.isChecked = attached
        // The switch stays usable while the overlay is shown, so it can always be turned off
        overlay.isEnabled = attached || clashRunning
        // For example, with the overlay hidden and the engine stopped the switch is disabled and
        // drawn at 0.55 alpha; if either is true it is enabled at full alpha.
        overlay.alpha = if (overlay.isEnabled) 1.0f else 0.55f
    }

    private suspend fun bindLifecycle() {
        // repeatOnLifecycle cancels the collection on stop and starts it again on each start.
        host.repeatOnLifecycle(Lifecycle.State.STARTED) { observeProfileChanges() }
    }

    private suspend fun observeProfileChanges() {
        PersonalProfileStore.changes.collect {
            val saved = readSavedProfile()
            // optBoolean gives false when the key is absent, so a profile without it shows the
            // switch off.
            battleNameEnabled = saved.optBoolean("battleNameEnabled")
            battleNameReady = true
            page.setBattleName(battleNameEnabled, battleNameReady, battleNameSaving)
        }
    }

    private suspend fun readSavedProfile(): JSONObject {
        return withContext(Dispatchers.IO) {
            PersonalProfileStore.read(host)
        }
    }

    private fun saveBattleName(requested: Boolean) {
        host.lifecycleScope.launch {
            try {
                val saved = withContext(Dispatchers.IO) {
                    // Holding the store's monitor keeps the read, put and persist together against
                    // other code that locks the same object, so two saves cannot interleave their
                    // writes.
                    synchronized(PersonalProfileStore) {
                        PersonalProfileStore.persist(
                            host,
                            PersonalProfileStore.read(host).put("battleNameEnabled", requested),
                        )
                    }
                }
                PersonalProfileStore.applyNative(saved)
                // The switch state comes from what persist returned, not from the requested value.
                battleNameEnabled = saved.getBoolean("battleNameEnabled")
                Toast.makeText(host, "设置已保存，悬浮窗设置已同步", Toast.LENGTH_SHORT).show()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Toast.makeText(
                    host,
                    "设置未完成：${error.message ?: "请重试"}",
                    Toast.LENGTH_LONG,
                ).show()
            } finally {
                // Runs on success, failure and cancellation; after a failure battleNameEnabled
                // still holds the old value, so the switch returns to it.
                battleNameSaving = false
                page.setBattleName(battleNameEnabled, battleNameReady, false)
            }
        }
    }

    fun openPermission(afterGranted: Boolean) {
        // Below API 23 there is no overlay permission screen to open, so nothing is launched and
        // the flag is left as it was.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        showAfterPermission = afterGranted
        try {
            permission.launch(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${host.packageName}"))
            )
        } catch (_: ActivityNotFoundException) {
            // No result will arrive to clear the flag, so it is reset here.
            showAfterPermission = false
            Toast.makeText(host, R.string.home_settings_overlay_permission, Toast.LENGTH_SHORT).show()
        }
    }

    fun present(builder: MaterialAlertDialogBuilder): AlertDialog? {
        // Gives null without showing anything when a dialog is already up; the dismiss listener
        // clears the field so the next call can show again.
        if (dialog?.isShowing == true) return null
        builder.setOnDismissListener { dialog = null }
        dialog = builder.show()
        return dialog
    }

    fun saveState(): Bundle = bundleOf("show" to showAfterPermission)

    /** A page action handed back by a fragment under [RESULT_KEY] ("action": an Action name). */
    fun onFragmentResult(result: Bundle) {
        // A missing action, or a name that matches no Action entry, is ignored.
        val name = result.getString("action") ?: return
        HomeSettingsPage.Action.entries.firstOrNull { it.name == name }?.let(::onAction)
    }

    fun onAction(action: HomeSettingsPage.Action) {
        when (action) {
            HomeSettingsPage.Action.FeatureMode -> present(MaterialAlertDialogBuilder(host, R.style.AlwaysCenterDialogTheme)
                .setTitle(R.string.nt_settings_mode)
                .setSingleChoiceItems(
                    arrayOf(host.getString(R.string.nt_settings_mode_beautify), host.getString(R.string.nt_settings_mode_features)),
                    if (FeatureModeStore.enabled(host)) 1 else 0,
                    HomeSettingsDialogClick(this, 0),
                )
                .setNegativeButton(R.string.nt_settings_later, null))
                ?.let(::enlargeReadingDialog)
            HomeSettingsPage.Action.AdvancedSettings ->
                host.startActivity(Intent().setClassName(host, "com.github.kr328.clash.SettingsActivity"))
        }
    }

    /** While started, marks the engine address row by whether the engine answers its status. */
    suspend fun observeServers() {
        host.repeatOnLifecycle(Lifecycle.State.STARTED) {
            Remote.broadcasts.clashRunning.asFlow().collect {
                // Each clashRunning emission, including the current value when collection starts,
                // triggers a status query, and any non-null status counts as an answer.
                val answered = repository.refreshStatus() != null
                page.engineValue.setTextColor(if (answered) page.green else page.secondary)
            }
        }
    }

    companion object {
        const val RESULT_KEY = "home_settings_result"

        @JvmStatic
        fun enlargeReadingDialog(dialog: AlertDialog) {
            // The safe calls skip any view the dialog's layout does not have.
            dialog.findViewById<TextView>(R.id.alertTitle)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            dialog.findViewById<TextView>(android.R.id.message)?.apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                setLineSpacing(0f, 1.15f)
            }
            listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE).forEach { button ->
                dialog.getButton(button)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            }
        }
    }
}
