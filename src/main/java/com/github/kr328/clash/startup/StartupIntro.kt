package com.github.kr328.clash.startup

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import com.github.kr328.clash.MainActivity
import kotlin.random.Random

/**
 * The launcher start's intro: [BrandIntroView], then (with [fullMotion]) the [CharityIntroView] page,
 * then a short fade, in a full-screen dialog over the home page. Time runs only while the activity
 * is in front: [elapsed] holds the time played before [frontSince], and MainActivity drives [frame]
 * from onResume/onPause. [saved] (elapsed, variant, reduced) resumes an intro cut off by recreation.
 */
class StartupIntro(
    activity: MainActivity,
    saved: Bundle?,
    fullMotion: Boolean,
    private val onFinished: (Boolean) -> Unit,
) {
    var elapsed: Long = saved?.getLong("elapsed") ?: 0L
    var frontSince: Long? = null

    /** The charity page's edition (0..2). */
    val variant: Int = saved?.getInt("variant") ?: Random.nextInt(3)

    /** Reduced motion while the system's animations are switched off. */
    val reduced: Boolean = saved?.getBoolean("reduced")
        ?: (Settings.Global.getFloat(activity.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f)

    var closed = false
        private set
    var fading = false
        private set

    private val brandEnd = if (reduced) BRAND_REDUCED_MILLIS else BRAND_MILLIS
    private val charityEnd = if (fullMotion) brandEnd + CHARITY_MILLIS else brandEnd
    private val brand = BrandIntroView(activity).also { it.reduced = reduced }
    private var charity: CharityIntroView? = null

    val root: FrameLayout = FrameLayout(activity).apply {
        setBackgroundColor(Color.BLACK)
        addView(brand)
    }

    val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
        setContentView(root)
        // Back skips the intro.
        setOnCancelListener { close(false) }
    }

    val frame: Runnable = object : Runnable {
        override fun run() {
            if (closed) return
            val time = position()
            when {
                time < brandEnd -> {
                    brand.elapsed = time
                    brand.invalidate()
                }
                time < charityEnd -> {
                    val page = charity ?: CharityIntroView(root.context, variant).also {
                        charity = it
                        root.removeView(brand)
                        root.addView(it)
                    }
                    page.render(time - brandEnd, reduced)
                }
                time < charityEnd + FADE_MILLIS -> {
                    fading = true
                    root.alpha = 1f - (time - charityEnd) / FADE_MILLIS.toFloat()
                }
                else -> {
                    close(true)
                    return
                }
            }
            root.postOnAnimation(this)
        }
    }

    /** The intro's time: what was played before plus the current stretch in front. */
    fun position(): Long = elapsed + (frontSince?.let { SystemClock.uptimeMillis() - it } ?: 0L)

    fun close(completed: Boolean) {
        if (closed) return
        dispose()
        onFinished(completed)
    }

    /** Ends the intro without reporting it (the activity is going away). */
    fun dispose() {
        closed = true
        frontSince = null
        root.removeCallbacks(frame)
        if (dialog.isShowing) dialog.dismiss()
    }

    private companion object {
        const val BRAND_MILLIS = 2_200L
        const val BRAND_REDUCED_MILLIS = 800L
        const val CHARITY_MILLIS = 4_400L
        const val FADE_MILLIS = 300L
    }
}
