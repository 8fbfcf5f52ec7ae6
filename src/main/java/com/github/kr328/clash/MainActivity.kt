/*
 * Runs the main screen: it builds the home design, wires a settings controller to it, and then
 * loops, handling activity events and design requests one at a time. A toggle request starts or
 * stops the VPN. Around that loop it manages several things: a startup intro dialog on fresh
 * launcher starts, a one-time notification permission request, a welcome audio clip played once
 * per foreground visit, and an APK update prompt that runtimePromptGate controls. The lifecycle
 * callbacks and onHomeVisible share the flags foreground, startupIntro, notificationPending,
 * returningFromResult and welcomedVisit, and several of these are saved in onSaveInstanceState and
 * restored in onCreate. Starting the VPN, stopping it and switching mode all show a busy state,
 * report failures as toasts and end with fetch, which brings the UI back in line with the running
 * state.
 */
package com.github.kr328.clash

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.common.util.intent
import com.github.kr328.clash.design.MainDesign
import com.github.kr328.clash.design.store.UiStore
import com.github.kr328.clash.design.util.showExceptionToast
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.servers.FeatureModeStore
import com.github.kr328.clash.servers.ServerRepository
import com.github.kr328.clash.servers.WardrobeOverlayService
import com.github.kr328.clash.service.TunService
import com.github.kr328.clash.startup.StartupIntro
import com.github.kr328.clash.startup.WelcomeAudio
import com.github.kr328.clash.updates.RuntimePatchPresentationGate
import com.github.kr328.clash.updates.UpdateConfig
import com.github.kr328.clash.updates.UpdatePrompt
import com.github.kr328.clash.util.ApplicationObserver
import com.github.kr328.clash.util.FeatureModeTransition
import com.github.kr328.clash.util.VpnStartObserver
import com.github.kr328.clash.util.VpnStartState
import com.github.kr328.clash.util.hasWardrobePermission
import com.github.kr328.clash.util.startClashService
import com.github.kr328.clash.util.stopClashService
import com.kk.beauty.R
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class MainActivity : BaseActivity<MainDesign>() {
    /**
     * Created on first access and shared by the home controller, the notice refresh and fetch.
     */
    internal val servers by lazy { ServerRepository(this) }
    /**
     * The grant result is ignored on purpose. Whether the permission was granted or refused,
     * clearing notificationPending and calling onHomeVisible again lets the welcome audio and the
     * update prompt go ahead. notificationChecked keeps the request from being repeated.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ ->
            notificationPending = false
            onHomeVisible()
        }
    /**
     * Registered in onCreate while disabled, so it only takes back presses once it is enabled.
     * When it runs, it closes the settings page if a design exists.
     */
    internal val returnToHome = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            design?.closeSettings()
        }
    }

    /**
     * Non-null only while the intro dialog exists. onHomeVisible, renderUpdatePrompts and onStart
     * all hold back home work until it is cleared.
     */
    internal var startupIntro: StartupIntro? = null
    /**
     * The ApplicationObserver.foregroundVisit value for which the welcome audio last played to
     * completion. 0 means it has not. When it equals the current visit, the audio is not replayed.
     */
    internal var welcomedVisit = 0L
    /**
     * True only between onResume and onPause.
     */
    internal var foreground = false
    private var notificationChecked = false
    /**
     * True while the notification permission dialog is waiting for an answer, which blocks the
     * welcome audio and the update prompt. It is saved so that recreating the activity during the
     * dialog does not start a second request.
     */
    internal var notificationPending = false
    /**
     * Set by onActivityResult and consumed by the next onResume or onHomeVisible.
     */
    private var returningFromResult = false
    /**
     * Recorded in onStop. If the welcome already finished for the visit that was current when
     * leaving, coming back from a result marks the new visit as welcomed too, so the audio is not
     * replayed after a permission screen.
     */
    private var welcomedBeforeStop = false
    /**
     * Non-null only while startClash runs. While it is set, onStopped drops the stop cause, so the
     * start flow reports the failure itself.
     */
    private var vpnStartObserver: VpnStartObserver? = null
    /**
     * Restored in onCreate and applied in main before the design becomes the content view.
     */
    private var restoreSettingsPage = false
    internal val runtimePromptGate = RuntimePatchPresentationGate()
    private val featureModeTransition = FeatureModeTransition()
    internal var pendingApkUpdate: UpdateConfig? = null
    /**
     * Kept so a second prompt is not stacked on one that is showing, and so onDestroy can dismiss
     * it.
     */
    private var updateDialog: AlertDialog? = null
    /**
     * Cancelled in onStop and relaunched by startHomeUpdates from onStart.
     */
    private var updateJob: kotlinx.coroutines.Job? = null
    internal val installedUpdateVersion: String by lazy {
        // An empty string when the package reports no version name.
        packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
    }

    override suspend fun main() {
        val design = MainDesign(this, FeatureModeStore.enabled(this))
        design.onPageChanged = {
            onSubPageOpenChanged(it)
        }
        val homeController = HomeSettingsController(this, design, servers)
        homeController.bind()
        // The controller's state is saved and restored under this key, so it survives recreation.
        savedStateRegistry.registerSavedStateProvider("home_settings_overlay_permission") {
            homeController.saveState()
        }
        supportFragmentManager.setFragmentResultListener(HomeSettingsController.RESULT_KEY, this) { _, result ->
            homeController.onFragmentResult(result)
        }
        homeController.page.engineValue.text = "127.0.0.1:17897"
        homeController.page.onAction = homeController::onAction
        WardrobeOverlayService.attached.observe(this) {
            homeController.refresh()
        }
        Remote.broadcasts.clashRunning.observe(this) {
            homeController.refresh()
        }
        // Runs in lifecycleScope, so it ends when the activity is destroyed.
        lifecycleScope.launch {
            homeController.observeServers()
        }
        // Refreshing on every resume picks up overlay and VPN changes made on other screens.
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) homeController.refresh()
        })
        homeController.refresh()
        design.setSettingsOpen(restoreSettingsPage)
        setContentDesign(design)
        // Transparent bars with light appearance turned off give light bar icons over the app's
        // own background.
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        // isNavigationBarContrastEnforced only exists from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
        // This may return early because the window has no focus yet. onWindowFocusChanged calls it
        // again once focus arrives.
        onHomeVisible()

        fetch(design)

        // Shows the cached notice straight away. The default text is used when the key is missing
        // or null, and the background fetch below replaces it.
        design.setAnnouncement(
            servers.noticeCache.getString("content", "暂无公告") ?: "暂无公告"
        )

        launch {
            servers.refreshNotice()?.let { design.setAnnouncement(it) }
            // Then follows the engine's notice, which it answers only while the VPN runs.
            pollAnnouncements(this@MainActivity, design)
        }

        // select takes whichever channel delivers first, and its handler runs inside this loop. A
        // long startClash or stopClashAndWait therefore holds back all further events and requests
        // until it returns.
        while (isActive) {
            select<Unit> {
                events.onReceive {
                    handleActivityEvent(it, design)
                }
                design.requests.onReceive {
                    when (it) {
                        MainDesign.Request.ToggleStatus -> {
                            // A null broadcast value counts as not running, so the toggle starts
                            // the VPN.
                            if (Remote.broadcasts.clashRunning.value == true) {
                                stopClashAndWait(true)
                            } else {
                                startClash(design)
                            }
                        }
                        else -> handleRequest(it, design)
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Lets the next resume know it follows a returned result, such as the VPN consent or
        // overlay settings screen.
        returningFromResult = true
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a saved true reopens settings; a missing state or key gives false.
        restoreSettingsPage =
            savedInstanceState?.getBoolean(KEY_HOME_SETTINGS_OPEN, false) == true
        onBackPressedDispatcher.addCallback(this, returnToHome)
        val saved = savedInstanceState?.getBundle(KEY_STARTUP_INTRO)
        welcomedVisit = savedInstanceState?.getLong(KEY_WELCOMED_VISIT, 0L) ?: 0L
        notificationChecked =
            savedInstanceState?.getBoolean(KEY_NOTIFICATION_CHECKED, false) == true
        notificationPending =
            savedInstanceState?.getBoolean(KEY_NOTIFICATION_PENDING, false) == true
        // With no intro to show, shortcuts are still published and no StartupIntro is created, so
        // home work is not held back.
        if (!shouldShowIntro(savedInstanceState, saved)) {
            if (!uiStore.hideAppIcon) {
                createShortcuts()
            }
            return
        }
        // skipCharityIntro switches the intro to reduced motion; it does not skip the intro.
        val fullMotion = !uiStore.skipCharityIntro
        // The null check makes finishing happen once: a second callback after the field is cleared
        // does nothing.
        startupIntro = StartupIntro(this, saved, fullMotion) {
            if (startupIntro != null) {
                startupIntro = null
                onStartupIntroFinished(it)
            }
        }.also { intro ->
            intro.dialog.show()
            // Sized to fill the screen once the dialog is shown.
            intro.dialog.window?.setLayout(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Starts the frame loop only when the activity is already in the foreground. Otherwise
            // onResume starts it, and the frontSince check stops it from being started twice.
            if (foreground && !intro.closed && intro.frontSince == null) {
                intro.frontSince = SystemClock.uptimeMillis()
                intro.root.postOnAnimation(intro.frame)
            }
        }
        if (!uiStore.hideAppIcon) {
            createShortcuts()
        }
    }

    // The intro runs for a restored intro state or a fresh launch from the launcher.
    private fun shouldShowIntro(savedInstanceState: Bundle?, saved: Bundle?): Boolean {
        // Examples: recreating while the intro is saved gives true. Recreating after the intro
        // gives false, because the state is non-null while saved is null. A launcher tap carries
        // MAIN plus LAUNCHER and no history flag, so it gives true. Reopening from recents sets
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, so it gives false.
        if (saved != null) return true
        if (savedInstanceState != null) return false
        val visitingIntent = intent
        if (visitingIntent.action != Intent.ACTION_MAIN) return false
        if (!visitingIntent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
            !visitingIntent.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
        ) return false
        return (visitingIntent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0
    }

    /**
     * Builds three launcher shortcuts. Each sends an action intent to ExternalControlActivity in a
     * new task, hidden from recents and without animation. Ranks 0, 1 and 2 set the order: toggle,
     * start, stop.
     */
    private fun createShortcuts() {
        val toggle = ShortcutInfoCompat.Builder(this, "toggle_clash")
            .setShortLabel(getString(R.string.shortcut_toggle_short))
            .setLongLabel(getString(R.string.shortcut_toggle_long))
            .setIcon(IconCompat.createWithResource(resources, packageName, R.drawable.ic_toggle_all))
            .setIntents(
                arrayOf(
                    Intent(Intents.ACTION_TOGGLE_CLASH)
                        .setClassName(this@MainActivity, ExternalControlActivity::class.java.name)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                                Intent.FLAG_ACTIVITY_NO_ANIMATION
                        )
                )
            )
            .setRank(0)
            .build()
        val start = ShortcutInfoCompat.Builder(this, "start_clash")
            .setShortLabel(getString(R.string.shortcut_start_short))
            .setLongLabel(getString(R.string.shortcut_start_long))
            .setIcon(IconCompat.createWithResource(resources, packageName, R.drawable.ic_toggle_on))
            .setIntents(
                arrayOf(
                    Intent(Intents.ACTION_START_CLASH)
                        .setClassName(this@MainActivity, ExternalControlActivity::class.java.name)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                                Intent.FLAG_ACTIVITY_NO_ANIMATION
                        )
                )
            )
            .setRank(1)
            .build()
        val stop = ShortcutInfoCompat.Builder(this, "stop_clash")
            .setShortLabel(getString(R.string.shortcut_stop_short))
            .setLongLabel(getString(R.string.shortcut_stop_long))
            .setIcon(IconCompat.createWithResource(resources, packageName, R.drawable.ic_toggle_off))
            .setIntents(
                arrayOf(
                    Intent(Intents.ACTION_STOP_CLASH)
                        .setClassName(this@MainActivity, ExternalControlActivity::class.java.name)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                                Intent.FLAG_ACTIVITY_NO_ANIMATION
                        )
                )
            )
            .setRank(2)
            .build()
        // Replaces the whole dynamic set, so calling this on every onCreate does not pile up
        // duplicates.
        ShortcutManagerCompat.setDynamicShortcuts(this, listOf(toggle, start, stop))
    }

    override fun onDestroy() {
        // Disposes the intro and dismisses the update dialog so neither outlives the activity
        // window.
        startupIntro?.dispose()
        startupIntro = null
        updateDialog?.dismiss()
        updateDialog = null
        super.onDestroy()
    }

    /**
     * Can be called many times: from main, the permission result and focus gains. Each gate below
     * only makes it return, so repeat calls are harmless until the audio for the current visit has
     * completed.
     */
    fun onHomeVisible() {
        // Runs before every gate, so the update prompt is checked even when the welcome is
        // skipped.
        renderUpdatePrompts()
        if (!foreground || !hasWindowFocus() || startupIntro != null) return
        val page = design ?: return
        if (page.isSettingsOpen || isFinishing || isDestroyed || notificationPending) return
        // Runs at most once per saved activity state, and only on API 33 and later, where
        // notifications need a runtime permission.
        if (!notificationChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationChecked = true
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPending = true
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                return
            }
        }
        // If the activity left after the welcome completed, coming back from a result stamps the
        // current visit as welcomed.
        val visit = ApplicationObserver.foregroundVisit
        if (returningFromResult) {
            returningFromResult = false
            if (welcomedBeforeStop) {
                welcomedVisit = visit
            }
        }
        // Visit 0 means no visit has been counted yet. With welcomedVisit 5 and visit 5, nothing
        // plays. When the visit moves on to 6, the welcome plays again.
        if (visit == 0L || visit == welcomedVisit) return
        // Passed to Playback as a function, so the conditions are checked again at the time
        // playback would start.
        val shouldPlay = { foreground && hasWindowFocus() && startupIntro == null }
        // Only a completed playback records the visit. An interrupted one can play again on a
        // later call in the same visit.
        val onFinished = { completed: Boolean -> if (completed) welcomedVisit = visit }
        if (isFinishing || isDestroyed) return
        if (!shouldPlay()) return
        if (!UiStore(this).welcomeAudioEnabled) return
        val current = WelcomeAudio.playback
        // Playback that already belongs to this activity is resumed instead of reloaded. Playback
        // owned by another activity instance is released first.
        if (current != null && current.activity === this) {
            current.startWhenReady()
            return
        }
        current?.release()
        val audio = getSystemService(AUDIO_SERVICE) as AudioManager
        if (!WelcomeAudio.canPlay(this, audio)) return
        // openFd throws IOException when the asset cannot be opened this way, and the welcome is
        // then skipped.
        val file = try {
            assets.openFd("voice/welcome-nt.mp3")
        } catch (error: IOException) {
            Log.w("WelcomeAudio", "Welcome audio unavailable at assets/voice/welcome-nt.mp3", error)
            return
        }
        // use closes the asset descriptor when setup finishes or fails.
        file.use { descriptor ->
            val playback = try {
                WelcomeAudio.Playback(this, audio, shouldPlay, onFinished)
            } catch (error: RuntimeException) {
                Log.w("WelcomeAudio", "Welcome audio player unavailable", error)
                return
            }
            // Published before preparation, so WelcomeAudio.stop from onPause or onStop can reach
            // it.
            WelcomeAudio.playback = playback
            try {
                playback.player.run {
                    setAudioAttributes(WelcomeAudio.attributes)
                    setDataSource(
                        descriptor.fileDescriptor,
                        descriptor.startOffset,
                        descriptor.length
                    )
                    setOnCompletionListener { playback.onCompletion() }
                    setOnErrorListener { _, _, _ -> playback.onError() }
                    setOnPreparedListener { playback.onPrepared() }
                    // Preparing runs asynchronously; the onPrepared listener takes playback from
                    // there.
                    prepareAsync()
                }
            } catch (error: Exception) {
                Log.w("WelcomeAudio", "Welcome audio could not prepare assets/voice/welcome-nt.mp3", error)
                // On any setup failure the playback is released, which leaves no half-prepared
                // player.
                playback.release()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes intent return the latest launch intent instead of the one the activity was created
        // with.
        setIntent(intent)
    }

    override fun onPause() {
        foreground = false
        WelcomeAudio.stop(this)
        startupIntro?.let { intro ->
            intro.elapsed = intro.position()
            intro.frontSince = null
            intro.root.removeCallbacks(intro.frame)
            if (intro.fading) intro.close(true)
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        foreground = true
        if (returningFromResult) {
            // Same re-stamping as in onHomeVisible, for results that arrive while the window
            // already has focus.
            if (welcomedBeforeStop) welcomedVisit = ApplicationObserver.foregroundVisit
            returningFromResult = false
        }
        startupIntro?.let { intro ->
            if (!intro.closed && intro.frontSince == null) {
                intro.frontSince = SystemClock.uptimeMillis()
                intro.root.postOnAnimation(intro.frame)
            }
        }
        // Posting defers the refresh until onResume has returned.
        window.decorView.post {
            refreshHomeIfForeground()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saving this bundle is what makes shouldShowIntro return true after recreation, so the
        // intro resumes from its elapsed position.
        startupIntro?.let { intro ->
            val saved = Bundle()
            saved.putLong("elapsed", intro.position())
            saved.putInt("variant", intro.variant)
            saved.putBoolean("reduced", intro.reduced)
            outState.putBundle(KEY_STARTUP_INTRO, saved)
        }
        outState.putBoolean(
            KEY_HOME_SETTINGS_OPEN,
            design?.isSettingsOpen ?: restoreSettingsPage
        )
        outState.putLong(KEY_WELCOMED_VISIT, welcomedVisit)
        outState.putBoolean(KEY_NOTIFICATION_CHECKED, notificationChecked)
        outState.putBoolean(KEY_NOTIFICATION_PENDING, notificationPending)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // Update checks wait while the intro is showing.
        if (startupIntro == null) startHomeUpdates()
    }

    override fun onStop() {
        returningFromResult = false
        // True only if the welcome completed for the visit that is current at this stop.
        welcomedBeforeStop =
            welcomedVisit != 0L && welcomedVisit == ApplicationObserver.foregroundVisit
        WelcomeAudio.stop(this)
        // Stops the update check while the activity is not visible; onStart launches it again.
        updateJob?.cancel()
        updateJob = null
        super.onStop()
    }

    override fun onStopped(cause: String?) {
        // Hides the stop cause while a start is in progress, because startClash reports its own
        // outcome.
        super.onStopped(if (vpnStartObserver == null) cause else null)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) onHomeVisible()
    }

    fun renderUpdatePrompts() {
        // Returns unless an APK update is required, an update is pending, and the activity is
        // resumed with no intro and no pending permission dialog. An already showing dialog is not
        // recreated.
        if (!activityStarted || isFinishing || isDestroyed) return
        val resumed = foreground && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        if (!runtimePromptGate.apkUpdateRequired) return
        val update = pendingApkUpdate
        if (resumed && startupIntro == null && !notificationPending && update != null) {
            if (updateDialog?.isShowing != true) {
                updateDialog = UpdatePrompt.INSTANCE.show(this, update, installedUpdateVersion)
            }
        }
    }

    fun startHomeUpdates() {
        // Resets the APK check only when nothing is pending, showing or running. A second onStart
        // while a check is running neither resets the gate nor launches another job.
        if (pendingApkUpdate == null && updateDialog?.isShowing != true && updateJob?.isActive != true) {
            runtimePromptGate.beginApkCheck()
        }
        if (pendingApkUpdate == null && updateDialog?.isShowing != true) {
            if (updateJob?.isActive == true) return
            // Calls the top-level startHomeUpdates with this activity, then renders any update it
            // produced.
            updateJob = launch {
                startHomeUpdates(this@MainActivity)
                renderUpdatePrompts()
            }
            return
        }
        // An update is already pending or showing, so only the prompt is rendered.
        renderUpdatePrompts()
    }

    internal suspend fun startClash(design: MainDesign) {
        // A required APK update blocks starting the VPN and shows the prompt instead.
        if (runtimePromptGate.apkUpdateRequired) {
            renderUpdatePrompts()
            return
        }
        design.setBusy(true)
        try {
            // Sends the user to overlay settings and suspends until they return. The result is
            // ignored and the permission checked again; if it is missing, only a warning is shown
            // and the VPN still starts.
            if (!hasWardrobePermission(this)) {
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
                try {
                    startActivityForResult(ActivityResultContracts.StartActivityForResult(), intent)
                } catch (_: Exception) {
                }
            }
            if (!hasWardrobePermission(this)) {
                design.showExceptionToast("悬浮窗权限未开启，VPN 可正常使用，美化面板暂不显示")
            }
            // Checked again because the gate can change while the user was in settings.
            if (runtimePromptGate.apkUpdateRequired) {
                renderUpdatePrompts()
                return
            }
            // The observer is registered before the service is started, so a ready signal sent
            // during startup is not missed. alreadyReady is read on the IO dispatcher beforehand.
            val observer = VpnStartObserver(this)
            vpnStartObserver = observer
            val alreadyReady = withContext(Dispatchers.IO) {
                VpnStartObserver.isAlreadyReady(this@MainActivity)
            }
            // A non-null intent is the VPN consent screen. After consent is granted, the service
            // is started a second time.
            val intent = startClashService(true)
            if (intent != null) {
                val result = startActivityForResult(ActivityResultContracts.StartActivityForResult(), intent)
                if (result.resultCode != RESULT_OK) {
                    design.showExceptionToast("VPN 权限未授予")
                    return
                }
                if (runtimePromptGate.apkUpdateRequired) {
                    renderUpdatePrompts()
                    return
                }
                startClashService(true)
            }
            // When the engine was ready before the call and no consent was needed, the result is
            // set to Started directly instead of waiting for a signal.
            if (alreadyReady && intent == null) {
                observer.state.result.value = VpnStartState.Result.Started
            }
            // Waits up to 15 seconds. A timeout also stops the service, so no half-started VPN is
            // left running.
            when (val result = observer.state.await(15_000L)) {
                VpnStartState.Result.Started -> Unit
                is VpnStartState.Result.Failed -> {
                    design.showExceptionToast("VPN 启动失败：${result.reason}")
                }
                VpnStartState.Result.Timeout -> {
                    design.showExceptionToast("VPN 启动超时，请检查本地引擎状态")
                    stopClashService()
                }
            }
        } catch (error: CancellationException) {
            // Rethrown so that cancelling the coroutine is not reported as a start failure.
            throw error
        } catch (error: Exception) {
            design.showExceptionToast(
                error.message?.takeIf { it.isNotBlank() } ?: getString(R.string.unable_to_start_vpn)
            )
        } finally {
            // Always cleared, so onStopped reports causes normally again, and the UI is resynced
            // while the activity is started.
            vpnStartObserver?.close()
            vpnStartObserver = null
            design.setBusy(false)
            if (activityStarted) {
                try {
                    fetch(design)
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Stops both the clash service and TunService, then waits up to 12 seconds for the VPN to go
     * down. Returns false on timeout and shows a toast; the busy state and fetch are handled
     * either way.
     */
    suspend fun stopClashAndWait(showBusy: Boolean): Boolean {
        if (showBusy) {
            design?.setBusy(true)
        }
        try {
            stopClashService()
            stopService(TunService::class.intent)
            val stopped = withTimeoutOrNull(VPN_STOP_TIMEOUT_MILLIS) {
                awaitVpnStopped()
            } ?: false
            if (!stopped) {
                design?.showExceptionToast(
                    IllegalStateException("VPN 停止超时，请稍后重试")
                )
            }
            return stopped
        } finally {
            if (showBusy) {
                design?.setBusy(false)
            }
            if (activityStarted) {
                try {
                    design?.let { fetch(it) }
                } catch (_: Exception) {
                }
            }
        }
    }

    internal suspend fun switchFeatureMode(enabled: Boolean) {
        // Ignored while a switch is in progress, when the mode is already the target, or when
        // there is no design.
        if (featureModeTransition.busy) return
        if (FeatureModeStore.enabled(this) == enabled) return
        val design = design ?: return
        design.setModeSwitching(true)
        try {
            // Five suspending steps are handed to featureModeTransition: stop and wait, force-stop
            // TunService, confirm the stop within the timeout, perform the switch, and store and
            // show the new mode. A step that throws ends up in the toast below.
            featureModeTransition.switchTo(
                enabled,
                {
                    val stopped = withContext(Dispatchers.IO) {
                        stopClashAndWait(showBusy = false)
                    }
                    // error throws IllegalStateException, whose message becomes the toast text.
                    if (!stopped) error("切换前停止 VPN 失败")
                },
                {
                    withContext(Dispatchers.IO) {
                        stopService(TunService::class.intent)
                    }
                    design.setClashRunning(false)
                },
                {
                    val stopped = withTimeoutOrNull(VPN_STOP_TIMEOUT_MILLIS) {
                        withContext(Dispatchers.IO) {
                            awaitVpnStopped()
                        }
                    } ?: false
                    if (!stopped) error("VPN 停止超时，已取消模式切换")
                },
                { targetEnabled ->
                    withContext(Dispatchers.IO) {
                        FeatureModeSwitch(
                            context = this@MainActivity,
                            currentEnabled = FeatureModeStore.enabled(this@MainActivity)
                        ).switchTo(targetEnabled)
                    }
                },
                { targetEnabled ->
                    withContext(Dispatchers.IO) {
                        FeatureModeStore.setEnabled(this@MainActivity, targetEnabled)
                    }
                    design.setFeatureMode(targetEnabled)
                }
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Falls back to a fixed message when the error has no message or a blank one.
            design.showExceptionToast(error.message?.takeIf { it.isNotBlank() } ?: "使用模式切换失败，请重试")
        } finally {
            design.setModeSwitching(false)
            if (activityStarted) {
                try {
                    fetch(design)
                } catch (_: Exception) {
                }
            }
        }
    }

    suspend fun fetch(design: MainDesign) {
        // Always pushes the stored mode and running state to the design. Synchronising the feature
        // mode and refreshing server status run only while the VPN is running.
        val featureEnabled = FeatureModeStore.enabled(this)
        design.setFeatureMode(featureEnabled)

        val clashRunning = Remote.broadcasts.clashRunning.value == true
        design.setClashRunning(clashRunning)

        if (!clashRunning) {
            return
        }
        design.launch {
            try {
                // Failures here are swallowed, so refreshStatus still runs.
                synchronizeFeatureMode()
            } catch (_: Exception) {
            }
            servers.refreshStatus()
        }
    }

    /**
     * Returns pollUntilClashStopped's result; the callers bound the wait with
     * VPN_STOP_TIMEOUT_MILLIS.
     */
    private suspend fun awaitVpnStopped(): Boolean = pollUntilClashStopped(this)

    /** A hidden launcher icon keeps the app's tasks out of the recents screen too. */
    internal fun applyRecentsPreference() {
        // Applied to every task of this app, so changing the preference also updates existing
        // recents entries.
        val hidden = uiStore.hideAppIcon
        (getSystemService(ACTIVITY_SERVICE) as android.app.ActivityManager).appTasks.forEach {
            it.setExcludeFromRecents(hidden)
        }
    }

    /**
     * Keys for the saved instance state, written in onSaveInstanceState and read back in onCreate.
     */
    companion object {
        private const val KEY_STARTUP_INTRO = "startup_intro"
        private const val KEY_WELCOMED_VISIT = "welcomed_visit"
        private const val KEY_NOTIFICATION_CHECKED = "notification_checked"
        private const val KEY_NOTIFICATION_PENDING = "notification_pending"
        private const val KEY_HOME_SETTINGS_OPEN = "home_settings_open"

        /**
         * Used both by stopClashAndWait and by the stop confirmation during a mode switch.
         */
        private const val VPN_STOP_TIMEOUT_MILLIS = 12_000L
    }
}
