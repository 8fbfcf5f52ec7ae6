/*
 * Drives the main screen: a home page with a connection card, two mode cards and a notice area,
 * plus a settings page shown in its place. Taps become Request values passed to request(), which
 * drops connection and mode requests while busy. Callers push state through suspend setters that
 * switch to the main dispatcher, update the flags and re-render through renderConnection and
 * renderFeatureMode, which also forward state to HomeSettingsPage. A layout listener caps page
 * widths, and setSettingsOpen swaps the two pages and reports the change through onPageChanged.
 */
package com.github.kr328.clash.design

import android.net.Uri
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.isVisible

import com.github.kr328.clash.MainActivity
import com.github.kr328.clash.design.databinding.DesignMainBinding
import com.github.kr328.clash.design.util.root
import com.github.kr328.clash.design.view.BrowserUrlSpan
import com.github.kr328.clash.design.view.AnnouncementHtml.announcementHtmlTag
import com.kk.beauty.R

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The featureModeEnabled constructor argument only seeds the initial mode; setFeatureMode replaces
 * it later.
 */
class MainDesign(context: MainActivity, featureModeEnabled: Boolean) : Design<MainDesign.Request>(context) {
    /**
     * ToggleStatus, UseBeautifyOnly and UseFeatures are dropped while busy; the other three always
     * pass through request().
     */
    enum class Request {
        ToggleStatus,
        UseBeautifyOnly,
        UseFeatures,
        OpenSettings,
        OpenOfficialGroup,
        ToggleWardrobe,
    }

    private val binding =
        DesignMainBinding.inflate(LayoutInflater.from(context), context.root, false)
    val settingsPage = HomeSettingsPage(context)

    private var running: Boolean = false
    /**
     * Stays true while modeSwitching is set, even if setBusy(false) is called, so connection and
     * mode controls stay disabled for the whole switch.
     */
    private var busy: Boolean = false
    /**
     * Records whether the engine was running when busy began, so renderConnection picks the
     * stopping text instead of the connecting text.
     */
    private var stopping: Boolean = false
    private var modeSwitching: Boolean = false
    /**
     * Changed only through setSettingsOpen, so the page visibility and the tab selection always
     * match it.
     */
    var isSettingsOpen: Boolean = false
        private set
    private var featureModeEnabled = featureModeEnabled
    private var noticeTitle: String = context.getString(R.string.nt_home_notice)
    private var noticeText: CharSequence = context.getString(R.string.nt_home_empty_notice)

    /**
     * Receives true when the settings page is shown and false when home is shown, and only on an
     * actual change.
     */
    var onPageChanged: ((Boolean) -> Unit)? = null

    override val root: View
        get() = binding.root

    init {
        binding.self = this
        @Suppress("DEPRECATION")
        binding.applicationLogo.setImageDrawable(context.applicationInfo.loadIcon(context.packageManager))
        @Suppress("DEPRECATION")
        val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        binding.homeBrand.text = context.getString(R.string.nt_home_brand, versionName)
        binding.settingsScroll.addView(settingsPage.root)
        // Matches the initial isSettingsOpen value of false.
        binding.tabHome.isSelected = true
        // The settings button and the settings tab send a request rather than opening the page
        // directly, while the home tab closes it locally.
        binding.settingsButton.setOnClickListener { request(Request.OpenSettings) }
        binding.tabSettings.setOnClickListener { request(Request.OpenSettings) }
        binding.tabHome.setOnClickListener { setSettingsOpen(false) }
        binding.connectionCard.setOnClickListener { request(Request.ToggleStatus) }
        binding.featureModeBeautify.setOnClickListener { request(Request.UseBeautifyOnly) }
        binding.featureModeFeatures.setOnClickListener { request(Request.UseFeatures) }
        // Announces the two mode cards as radio buttons to accessibility services
        val modeRole = object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: AccessibilityNodeInfoCompat,
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.className = "android.widget.RadioButton"
                info.isCheckable = true
                // Mirrors the selection that renderFeatureMode sets, so the checked state follows
                // the current mode.
                info.isChecked = host.isSelected
            }
        }
        ViewCompat.setAccessibilityDelegate(binding.featureModeBeautify, modeRole)
        ViewCompat.setAccessibilityDelegate(binding.featureModeFeatures, modeRole)
        // Caps page and navigation widths on wide screens
        binding.homeSafeArea.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            val availableWidth = view.width - view.paddingLeft - view.paddingRight
            // Skips passes before the view is measured or when padding takes all of the width.
            if (availableWidth <= 0) {
                return@addOnLayoutChangeListener
            }
            val gutter =
                context.resources.getDimensionPixelSize(R.dimen.nt_home_gutter)
            // With density 2 and a 32px gutter the cap is 32*2+1440 = 1504px, so a 1080px area
            // keeps 1080 and a 2000px area gets 1504.
            val pageWidth = minOf(availableWidth, gutter * 2 + dp(720))
            val homeParams = binding.homeScroll.layoutParams as FrameLayout.LayoutParams
            // Layout params are reassigned only on a real change, because assigning them requests
            // another layout that would run this listener again.
            if (homeParams.width != pageWidth) {
                homeParams.width = pageWidth
                binding.homeScroll.layoutParams = homeParams
            }
            val settingsParams = binding.settingsScroll.layoutParams as FrameLayout.LayoutParams
            if (settingsParams.width != pageWidth) {
                settingsParams.width = pageWidth
                binding.settingsScroll.layoutParams = settingsParams
            }

            // The navigation is at most 360dp and leaves 16dp on each side, but never drops below
            // 1px; at density 2 an area of 600px gives min(720, 536) = 536, and an area of 40px
            // gives 1.
            val navigationWidth = minOf(dp(360), availableWidth - dp(32)).coerceAtLeast(1)
            val navigationParams = binding.homeNavigation.layoutParams as FrameLayout.LayoutParams
            if (navigationParams.width != navigationWidth) {
                navigationParams.width = navigationWidth
                binding.homeNavigation.layoutParams = navigationParams
            }
        }

        renderFeatureMode()
        renderConnection()
    }

    /**
     * Rounds to the nearest pixel, so 720dp at density 2.625 becomes 1890px.
     */
    fun dp(value: Int): Int =
        (value * context.resources.displayMetrics.density).roundToInt()

    suspend fun setClashRunning(value: Boolean) {
        withContext(Dispatchers.Main) {
            running = value
            renderConnection()
        }
    }

    suspend fun setFeatureMode(enabled: Boolean) {
        withContext(Dispatchers.Main) {
            featureModeEnabled = enabled
            renderFeatureMode()
        }
    }

    suspend fun setAnnouncement(content: String) {
        withContext(Dispatchers.Main) {
            noticeTitle = "公告".ifBlank { context.getString(R.string.nt_home_notice) }
            // Blank or whitespace-only content falls back to the empty-notice string.
            val source = content.ifBlank { context.getString(R.string.nt_home_empty_notice) }
            // HTML is parsed only when the tag pattern matches, so plain text containing
            // characters such as & or < is shown literally.
            val text = if (!announcementHtmlTag.containsMatchIn(source)) {
                SpannableString(source)
            } else {
                SpannableString(HtmlCompat.fromHtml(source, HtmlCompat.FROM_HTML_MODE_LEGACY)).apply {
                    // Only http(s) links stay clickable, opened through BrowserUrlSpan
                    for (span in getSpans(0, length, URLSpan::class.java)) {
                        // Start, end and flags are read before removeSpan because they are lost
                        // once the span is removed.
                        val start = getSpanStart(span)
                        val end = getSpanEnd(span)
                        val flags = getSpanFlags(span)
                        removeSpan(span)
                        val uri = Uri.parse(span.url)
                        // A link with any other scheme, such as mailto, keeps its text but is no
                        // longer clickable.
                        if (uri.scheme == "https" || uri.scheme == "http") {
                            setSpan(BrowserUrlSpan(uri), start, end, flags)
                        }
                    }
                }
            }
            noticeText = text
            binding.noticeHeading.text = noticeTitle
            binding.noticeText.text = text
            // A link movement method is installed only when a URLSpan remains, so a notice without
            // links keeps the default touch handling.
            binding.noticeText.movementMethod = if (
                text.getSpans(0, text.length, URLSpan::class.java).isEmpty()
            ) {
                null
            } else {
                LinkMovementMethod.getInstance()
            }
            binding.noticeText.setLinkTextColor(ContextCompat.getColor(context, R.color.nt_home_green))
        }
    }

    private fun renderFeatureMode() {
        // Selection drives the check mark and the accessibility checked state, and both cards are
        // disabled together while busy.
        binding.featureModeBeautify.isSelected = !featureModeEnabled
        binding.checkBeautify.isVisible = !featureModeEnabled
        binding.featureModeBeautify.isEnabled = !busy
        binding.featureModeFeatures.isSelected = featureModeEnabled
        binding.checkFeatures.isVisible = featureModeEnabled
        binding.featureModeFeatures.isEnabled = !busy
        settingsPage.setFeatureMode(featureModeEnabled, busy)
    }

    private fun renderConnection() {
        // Branch order matters: setBusy sets stopping from running even during a mode switch, so a
        // running engine entering setModeSwitching(true) has both flags set and must still show
        // the switching text.
        val (title, caption) = when {
            busy && modeSwitching ->
                R.string.nt_home_switching_mode to R.string.nt_home_switching_mode_engine
            busy && stopping ->
                R.string.nt_home_stopping to R.string.nt_home_stopping_engine
            busy ->
                R.string.nt_home_connecting to R.string.nt_home_starting_engine
            running ->
                R.string.nt_home_connected to R.string.nt_home_stop
            else ->
                R.string.nt_home_stopped to R.string.nt_home_start
        }
        binding.connectionTitle.setText(title)
        // The online dot appears at the end of the title only when the engine is running and idle.
        binding.connectionTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(
            0,
            0,
            if (running && !busy) R.drawable.nt_home_online_dot else 0,
            0,
        )
        binding.connectionCaption.setText(caption)
        // Joins the title and caption so a screen reader announces both with the card.
        binding.connectionCard.contentDescription =
            "${context.getString(title)}，${context.getString(caption)}"
        binding.connectionCard.isEnabled = !busy
        binding.connectionIcon.isVisible = !busy
        binding.connectionProgress.isVisible = busy
        // The icon follows running even while it is hidden during busy, so it is already correct
        // when busy clears.
        binding.connectionIcon.setImageResource(
            if (running) {
                R.drawable.ic_outline_check_circle
            } else {
                R.drawable.ic_outline_not_interested
            },
        )
        binding.connectionIcon.imageTintList = ColorStateList.valueOf(
            ContextCompat.getColor(context, if (running) R.color.nt_home_green else R.color.nt_home_secondary),
        )
        settingsPage.setConnection(running, busy)
    }

    override fun request(request: Request) {
        val blocked = when (request) {
            Request.ToggleStatus,
            Request.UseBeautifyOnly,
            Request.UseFeatures -> busy
            Request.OpenSettings,
            Request.OpenOfficialGroup,
            Request.ToggleWardrobe -> false
        }
        if (!blocked) {
            // trySend does not suspend; if the channel does not accept the value, the request is
            // dropped without notice.
            requests.trySend(request)
        }
    }

    suspend fun setBusy(value: Boolean) {
        withContext(Dispatchers.Main) {
            // stopping is captured only when work starts and is left as it was when work ends.
            if (value) {
                stopping = running
            }
            // Example: after setModeSwitching(true), a later setBusy(false) still leaves busy true
            // until setModeSwitching(false).
            busy = value || modeSwitching
            renderConnection()
            renderFeatureMode()
        }
    }

    suspend fun setModeSwitching(value: Boolean) {
        withContext(Dispatchers.Main) {
            // modeSwitching must be cleared before setBusy runs, otherwise setBusy(false) would
            // keep busy true.
            modeSwitching = value
            setBusy(value)
        }
    }

    fun closeSettings() = setSettingsOpen(false)

    fun setSettingsOpen(value: Boolean) {
        // Returning early avoids redundant visibility updates and duplicate onPageChanged calls.
        if (isSettingsOpen == value) {
            return
        }
        isSettingsOpen = value
        binding.homeScroll.isVisible = !value
        binding.settingsScroll.isVisible = value
        binding.tabHome.isSelected = !value
        binding.tabSettings.isSelected = value
        onPageChanged?.invoke(value)
    }
}
