/*
 * Builds and refreshes two non-cancelable Material dialogs for a runtime patch: one that offers
 * the patch with its version, download size and notes, and one that shows download progress.
 * `show` or `showDetails` builds the offer dialog and records its text views in a weak map keyed
 * by the dialog. `update` later rebinds those views from coordinator state, or dismisses the
 * dialog. `showDownload` builds the progress dialog, records its bar and labels in a second map
 * and fills them through `updateDownload`, which the caller calls again for each new progress.
 * Each dismiss listener removes its dialog's entry, so later updates for that dialog find no
 * content.
 */
package com.github.kr328.clash.updates

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import android.graphics.Typeface
import android.text.format.Formatter
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import com.github.kr328.clash.common.util.NativeRuntimeUpdates
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.kk.beauty.R
import java.util.WeakHashMap
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The two maps below are the only state shared between calls; every function here runs on dialogs
 * and views, so calls belong on the UI thread.
 */
object RuntimePatchPrompt {
    /**
     * Plain values read by `bind`; `details()` builds them from an `Available` offer.
     */
    data class Details(
        val version: Long,
        val notes: String,
        val networkBytes: Long,
    )

    /**
     * The three views of the offer dialog that `bind` rewrites on every refresh.
     */
    class Content(
        val metadata: TextView,
        val notes: TextView,
        val status: TextView,
    )

    /**
     * The progress bar and two labels of the download dialog that `updateDownload` rewrites.
     */
    class DownloadContent(
        val bar: LinearProgressIndicator,
        val amount: TextView,
        val status: TextView,
    )

    // ScrollView whose height never exceeds the given limit.
    class LimitedScrollView(
        context: Context,
        private val limit: Int,
    ) : ScrollView(context) {
        /**
         * The height spec is always replaced by AT_MOST `bounded`. For example, with limit 600 and
         * a parent spec of EXACTLY 400, the child gets AT_MOST 400; with an UNSPECIFIED spec it
         * gets AT_MOST 600. Content shorter than the bound keeps its own height.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val bounded = when (MeasureSpec.getMode(heightMeasureSpec)) {
                MeasureSpec.UNSPECIFIED -> limit
                else -> min(limit, MeasureSpec.getSize(heightMeasureSpec))
            }
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(bounded, MeasureSpec.AT_MOST),
            )
        }
    }

    /**
     * An entry is added when a dialog is created and removed by that dialog's dismiss listener, so
     * lookups succeed only for dialogs that have not been dismissed.
     */
    private val contents = WeakHashMap<AlertDialog, Content>()
    private val downloads = WeakHashMap<AlertDialog, DownloadContent>()

    /**
     * `details(offer)` runs before any dialog is built, so an offer that is not `Available` throws
     * `IllegalArgumentException` and no dialog appears.
     */
    fun show(
        activity: Activity,
        offer: NativeRuntimeUpdates.UpdateOffer,
        onStartBackgroundDownload: () -> Unit,
    ): AlertDialog {
        return showDetails(activity, details(offer), onStartBackgroundDownload)
    }

    internal fun showDetails(
        activity: Activity,
        details: Details,
        onStartBackgroundDownload: () -> Unit,
    ): AlertDialog {
        // All views use the builder's themed context, so `themedColor` resolves attributes against
        // this overlay rather than the activity theme.
        val builder = MaterialAlertDialogBuilder(
            activity,
            R.style.ThemeOverlay_Clash_HomeSettings,
        )
        val context = builder.context
        val resources = context.resources
        // This padding sets the sides of both the title and the body, and `chromeHeight` counts it
        // four times.
        val horizontalPadding = resources.pixelSize(R.dimen.runtime_patch_content_padding)

        val title = label(
            context = context,
            text = "发现配置补丁",
            sizeRes = R.dimen.runtime_patch_title_text,
            color = themedColor(context, R.attr.colorOnSurface, 0xFFFAFAFA.toInt()),
            medium = true,
        ).apply {
            id = R.id.runtime_patch_title
            setPaddingRelative(
                horizontalPadding,
                horizontalPadding,
                horizontalPadding,
                resources.pixelSize(R.dimen.runtime_patch_section_gap),
            )
            ViewCompat.setAccessibilityHeading(this, true)
        }

        // Holds the metadata, notes heading, notes and status in a vertical stack; the scroll view
        // wraps it so that only this part scrolls.
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPaddingRelative(
                horizontalPadding,
                0,
                horizontalPadding,
                resources.pixelSize(R.dimen.runtime_patch_section_gap),
            )
        }
        // Starts empty; `bind` fills it before the dialog is shown.
        val metadata = label(
            context = context,
            text = "",
            sizeRes = R.dimen.runtime_patch_meta_text,
            color = themedColor(context, R.attr.colorOnSurfaceVariant, 0xFFC0C2C9.toInt()),
        ).apply { id = R.id.runtime_patch_metadata }
        container.addView(
            metadata,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )

        val notesTitle = label(
            context = context,
            text = "更新说明",
            sizeRes = R.dimen.runtime_patch_section_text,
            color = themedColor(context, R.attr.colorOnSurface, 0xFFFAFAFA.toInt()),
            medium = true,
        ).apply { ViewCompat.setAccessibilityHeading(this, true) }
        container.addView(
            notesTitle,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = resources.pixelSize(R.dimen.runtime_patch_section_gap)
                bottomMargin = resources.pixelSize(R.dimen.runtime_patch_small_gap)
            },
        )

        val notes = label(
            context = context,
            text = "",
            sizeRes = R.dimen.runtime_patch_body_text,
            color = themedColor(context, R.attr.colorOnSurface, 0xFFFAFAFA.toInt()),
        ).apply { id = R.id.runtime_patch_notes }
        container.addView(
            notes,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )

        val status = label(
            context = context,
            text = "",
            sizeRes = R.dimen.runtime_patch_meta_text,
            color = themedColor(context, R.attr.colorOnSurfaceVariant, 0xFFC0C2C9.toInt()),
        ).apply { id = R.id.runtime_patch_status }
        container.addView(
            status,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = resources.pixelSize(R.dimen.runtime_patch_section_gap) },
        )

        // The visible frame is used when it has a size; a zero width or height falls back to the
        // full display metrics.
        val visibleFrame = Rect().also { activity.window.decorView.getWindowVisibleDisplayFrame(it) }
        val screenWidth = if (visibleFrame.width() > 0)
            visibleFrame.width()
        else
            resources.displayMetrics.widthPixels
        val screenHeight = if (visibleFrame.height() > 0)
            visibleFrame.height()
        else
            resources.displayMetrics.heightPixels
        val outerMargin = resources.pixelSize(R.dimen.runtime_patch_outer_margin)
        val preferredWidth = resources.pixelSize(R.dimen.runtime_patch_max_width)
        // Example: with a preferred width of 560 px, a screen 1080 px wide and a 24 px margin, the
        // width is min(560, 1032) = 560. On a screen 400 px wide it is 352. The floor of 1 keeps
        // the width positive when the margins exceed the screen.
        val dialogWidth = minOf(
            preferredWidth,
            (screenWidth - outerMargin * 2).coerceAtLeast(1),
        )
        // The title is measured at this width with an unbounded height, so `measuredHeight`
        // includes any wrapped lines before the body limit is derived from it.
        val contentWidth = (dialogWidth - outerMargin * 2).coerceAtLeast(1)
        title.measure(
            View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        // Height taken by title, button and paddings, left over for the scrollable body.
        val chromeHeight = horizontalPadding * 4 +
            title.measuredHeight +
            resources.pixelSize(R.dimen.runtime_patch_button_height)
        // Example: with a screen 800 px high, a chrome of 300 px and a 24 px margin, the room left
        // is 452 px; a max body height of 400 px gives a limit of 400. When the room left is small
        // or negative, the limit is 48dp instead, which is 144 px at density 3.
        val bodyLimit = minOf(
            resources.pixelSize(R.dimen.runtime_patch_max_body_height),
            (screenHeight - chromeHeight - outerMargin * 2).coerceAtLeast(
                (48 * resources.displayMetrics.density).roundToInt(),
            ),
        )
        // With `isFillViewport` false the container keeps its own height inside the capped scroll
        // view.
        val scroll = LimitedScrollView(context, bodyLimit).apply {
            id = R.id.runtime_patch_scroll
            isFillViewport = false
            addView(
                container,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ),
            )
        }

        val content = Content(metadata, notes, status)
        // The first bind has no download in progress and no notice; `update` supplies both later.
        bind(activity, content, details, false, null)

        // The positive button gets a null listener here because its real handler can only be
        // attached after `show()`.
        builder.setCustomTitle(title)
            .setView(scroll)
            .setCancelable(false)
            .setPositiveButton("下载补丁", null)

        val dialog = builder.create()
        // The dialog is registered before `show()`, so an `update` that arrives immediately can
        // find its views.
        contents[dialog] = content
        dialog.setOnDismissListener { contents.remove(dialog) }
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        // The window width is forced after `show()`; the height stays wrap-content, and the body
        // is already capped by `bodyLimit`.
        dialog.window?.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)

        // `getButton` gives the button only once the dialog has been shown, which is why the
        // styling happens here.
        val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // Auto-sizing is turned off so that the fixed pixel size set next takes effect.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(
            positive,
            TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE,
        )
        positive.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimension(R.dimen.runtime_patch_button_text),
        )
        positive.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        positive.isAllCaps = false
        positive.minHeight = resources.pixelSize(R.dimen.runtime_patch_button_height)
        // `TextView.minHeight` and `View.minimumHeight` are separate constraints; setting both
        // keeps either one from overriding the other with a smaller value.
        positive.minimumHeight = positive.minHeight
        positive.minWidth = resources.pixelSize(R.dimen.runtime_patch_button_width)
        positive.minimumWidth = positive.minWidth
        // Replacing the button's own click listener means a click runs the callback without the
        // dialog's default dismiss, so the dialog stays open until `update` closes it.
        positive.setOnClickListener { onStartBackgroundDownload() }
        return dialog
    }

    /**
     * The branch order matters. While downloading, the dialog is left as is. Otherwise, if an
     * offer exists and the dialog is registered, its views are rebound, with `checking` passed as
     * `bind`'s downloading flag. In any other case the dialog is dismissed if it is still showing.
     * A non-null offer must be `Available`, because `details()` throws otherwise.
     */
    fun update(
        activity: Activity,
        dialog: AlertDialog,
        state: RuntimePatchCoordinator.State<NativeRuntimeUpdates.UpdateOffer>,
    ) {
        val offer = state.offer
        val content = contents[dialog]
        when {
            state.downloading -> Unit
            offer != null && content != null -> bind(
                activity,
                content,
                details(offer),
                state.checking,
                state.downloadError,
            )
            !dialog.isShowing -> Unit
            else -> dialog.dismiss()
        }
    }

    /**
     * This dialog has no buttons and cannot be cancelled, so only the caller's own `dismiss()`
     * closes it.
     */
    fun showDownload(
        activity: Activity,
        progress: RuntimePatchCoordinator.Progress?,
    ): AlertDialog {
        val builder = MaterialAlertDialogBuilder(
            activity,
            R.style.ThemeOverlay_Clash_HomeSettings,
        )
        val context = builder.context
        val resources = context.resources
        val padding = resources.pixelSize(R.dimen.runtime_patch_content_padding)
        val sectionGap = resources.pixelSize(R.dimen.runtime_patch_section_gap)

        val title = label(
            context = context,
            text = "下载配置补丁",
            sizeRes = R.dimen.runtime_patch_title_text,
            color = themedColor(context, R.attr.colorOnSurface, 0xFFFAFAFA.toInt()),
            medium = true,
        ).apply {
            id = R.id.runtime_patch_download_title
            setPaddingRelative(padding, padding, padding, sectionGap)
            ViewCompat.setAccessibilityHeading(this, true)
        }

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPaddingRelative(padding, 0, padding, padding)
        }
        // The bar starts indeterminate. Its max is `PROGRESS_MAX`, so `updateDownload` scales
        // progress into 0..1000.
        val indicator = LinearProgressIndicator(context).apply {
            id = R.id.runtime_patch_download_progress
            max = PROGRESS_MAX
            isIndeterminate = true
        }
        container.addView(
            indicator,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
        val amount = label(
            context = context,
            text = "",
            sizeRes = R.dimen.runtime_patch_body_text,
            color = themedColor(context, R.attr.colorOnSurface, 0xFFFAFAFA.toInt()),
        ).apply { id = R.id.runtime_patch_download_amount }
        container.addView(
            amount,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = sectionGap },
        )
        val status = label(
            context = context,
            text = "",
            sizeRes = R.dimen.runtime_patch_meta_text,
            color = themedColor(context, R.attr.colorOnSurfaceVariant, 0xFFC0C2C9.toInt()),
        ).apply { id = R.id.runtime_patch_download_status }
        container.addView(
            status,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = resources.pixelSize(R.dimen.runtime_patch_small_gap)
            },
        )

        builder.setCustomTitle(title)
            .setView(container)
            .setCancelable(false)
        val dialog = builder.create()
        downloads[dialog] = DownloadContent(indicator, amount, status)
        dialog.setOnDismissListener { downloads.remove(dialog) }
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        // The width uses the same visible-frame rule as the offer dialog, and again applies only
        // after `show()`; no height cap is needed here.
        val visibleFrame = Rect().also { activity.window.decorView.getWindowVisibleDisplayFrame(it) }
        val screenWidth = if (visibleFrame.width() > 0)
            visibleFrame.width()
        else
            resources.displayMetrics.widthPixels
        val outerMargin = resources.pixelSize(R.dimen.runtime_patch_outer_margin)
        dialog.window?.setLayout(
            minOf(
                resources.getDimensionPixelSize(R.dimen.runtime_patch_max_width),
                (screenWidth - outerMargin * 2).coerceAtLeast(1),
            ),
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        // Fills the bar and labels right away, so the dialog never shows empty text.
        updateDownload(activity, dialog, progress)
        return dialog
    }

    /**
     * A null progress counts as `PREPARING` with zero bytes. Calls for a dialog that is unknown or
     * already dismissed do nothing.
     */
    fun updateDownload(
        activity: Activity,
        dialog: AlertDialog,
        progress: RuntimePatchCoordinator.Progress?,
    ) {
        val content = downloads[dialog] ?: return
        val phase = progress?.phase ?: RuntimePatchCoordinator.DownloadPhase.PREPARING
        // A negative total becomes 0, and the downloaded count is clamped into [0, total], so a
        // zero total always yields zero downloaded.
        val total = progress?.totalBytes?.coerceAtLeast(0L) ?: 0L
        val downloaded = (progress?.downloadedBytes ?: 0L).coerceIn(0L, total)
        // The bar is determinate only in `DOWNLOADING` with a known positive total, which also
        // keeps the divisions below from dividing by zero.
        val determinate = phase == RuntimePatchCoordinator.DownloadPhase.DOWNLOADING && total > 0L
        // The mode is switched only when it is wrong, so repeated updates do not restart the
        // indeterminate animation.
        if (content.bar.isIndeterminate == determinate) {
            content.bar.isIndeterminate = !determinate
        }
        if (determinate) {
            // Example: 3,000,000 of 12,000,000 bytes gives a bar value of 250 and a 25% label.
            // Integer division rounds both values down.
            content.bar.setProgressCompat((downloaded * PROGRESS_MAX / total).toInt(), true)
            val percent = downloaded * 100 / total
            content.amount.text = "$percent% · ${Formatter.formatFileSize(activity, downloaded)} / " +
                Formatter.formatFileSize(activity, total)
        } else {
            // Shows phase text when the byte counts cannot be shown: verifying, preparing, or
            // downloading with an unknown total.
            content.amount.text = when (phase) {
                RuntimePatchCoordinator.DownloadPhase.VERIFYING -> "正在校验补丁…"
                else -> "正在准备下载…"
            }
        }
        // The hint depends only on the phase: verifying says the patch applies on the next launch,
        // and every other phase says the download continues in the background.
        content.status.text = when (phase) {
            RuntimePatchCoordinator.DownloadPhase.VERIFYING ->
                "校验完成后，下次点击启动即可启用。"
            else -> "可切到后台等待，下载会继续。"
        }
    }

    /**
     * Rewrites all three views. `notice`, when present, goes under the status line after a blank
     * line.
     */
    private fun bind(
        activity: Activity,
        content: Content,
        details: Details,
        downloading: Boolean,
        notice: String?,
    ) {
        content.metadata.text = "版本：${details.version}\n" +
            "本次下载：${Formatter.formatFileSize(activity, details.networkBytes)}"
        // Notes that are only whitespace also get the placeholder.
        content.notes.text = details.notes.ifBlank { "本次补丁未提供更新说明。" }
        content.status.text = buildString {
            append(
                if (downloading)
                    "正在下载并校验，可切到后台等待。"
                else
                    "下载完成后，下次点击启动即可启用。"
            )
            if (notice != null) {
                append('\n')
                append('\n')
                append(notice)
            }
        }
    }

    /**
     * Only an `Available` offer carries a version, changelog and size; any other offer throws.
     */
    private fun details(offer: NativeRuntimeUpdates.UpdateOffer): Details {
        val local = offer as? NativeRuntimeUpdates.UpdateOffer.Available
            ?: throw IllegalArgumentException(
                "Cannot create patch details while no update is available",
            )
        return Details(
            version = local.directoryVersion,
            notes = local.changelog,
            networkBytes = local.networkBytes,
        )
    }

    /**
     * The text size is read in pixels from the dimension resource. A line-spacing multiplier of
     * 1.18 and font padding apply to every label.
     */
    private fun label(
        context: Context,
        text: String,
        sizeRes: Int,
        color: Int,
        medium: Boolean = false,
    ): TextView {
        return TextView(context).apply {
            this.text = text
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(sizeRes),
            )
            setTextColor(color)
            typeface = Typeface.create(
                if (medium) "sans-serif-medium" else "sans-serif",
                Typeface.NORMAL,
            )
            setLineSpacing(0f, 1.18f)
            includeFontPadding = true
        }
    }

    /**
     * References are resolved, and `value.data` is used as the color; when the theme lacks the
     * attribute, the given fallback is returned.
     */
    private fun themedColor(context: Context, attribute: Int, fallback: Int): Int {
        val value = TypedValue()
        return if (context.theme.resolveAttribute(attribute, value, true))
            value.data
        else
            fallback
    }

    private fun Resources.pixelSize(id: Int): Int = getDimensionPixelSize(id)

    /**
     * The progress resolution: 1000 steps, so each step is 0.1% of the total.
     */
    private const val PROGRESS_MAX = 1000
}
