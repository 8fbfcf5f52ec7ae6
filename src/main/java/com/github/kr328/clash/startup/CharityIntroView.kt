/*
 * Builds a full-screen introductory card: a bitmap illustration layered under a scrolling column
 * of labels, two count-up figures and a footer. The constructor builds the view tree once and
 * draws the first frame. onMeasure rearranges that tree whenever the size or the system-bar insets
 * change. It switches between a portrait layout, with the illustration above the text, and a
 * sideways layout, with the text column to the left of it. Calling render repeatedly with elapsed
 * time drives the animation: it counts the figures up, fades text groups in and passes a zoom
 * factor to the nested Illustration, which draws the cropped bitmap and a fading scrim.
 */
package com.github.kr328.clash.startup

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The illustration gets its bitmap only inside onMeasure, so nothing is drawn behind the text
 * until the view has been measured at a non-zero size.
 */
class CharityIntroView(
    context: Context,
    edition: Int,
) : FrameLayout(context) {

    /**
     * Clamping keeps the palette and asset lookups in range, so 5 behaves as 2 and -1 as 0.
     */
    private val edition = edition.coerceIn(0, 2)

    /**
     * Each palette array is indexed by the clamped edition, so every array must keep three entries
     * in edition order.
     */
    private val paper = intArrayOf(0xFF342821.toInt(),
        0xFFF5F1E4.toInt(),
        0xFF18293D.toInt())[this.edition]
    private val ink = intArrayOf(0xFFFFF1D9.toInt(),
        0xFF203F38.toInt(),
        0xFFFFEFD6.toInt())[this.edition]
    private val muted = intArrayOf(0xFFE1C8AF.toInt(),
        0xFF4E685D.toInt(),
        0xFFBDD0D9.toInt())[this.edition]
    private val rose = intArrayOf(0xFFFFCD83.toInt(),
        0xFF2B6A5B.toInt(),
        0xFFFFD292.toInt())[this.edition]
    /**
     * US grouping gives "17,835"; render compares the first counter against exactly that string,
     * so changing the locale would break its final-value check.
     */
    private val numbers = NumberFormat.getIntegerInstance(Locale.US)
    private val artwork = Illustration(this)
    private val scroller = ScrollView(context).apply {
        isFillViewport = true
        isVerticalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
    }
    private val flow = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val header = label("宝贝回家志愿者协会 · 公益宣传", 12f, muted)
    private val headline = label("关爱儿童，\n我们共同的责任", 32f, ink, serif = true).also {
        it.setLineSpacing(0f, 0.97f)
    }
    private val intro = label("寻亲帮助全部免费，宝贝回家不会以任何理由收取费用。",
        14f,
        muted,
        false)
    private val measures = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
    private val stats = label("宝贝回家官网统计 · 2026.11.10 核对", 11f, muted, false)
    private val footer = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Both flags are derived in onMeasure and stay false until the first arrangement.
     */
    private var compact = false
    private var sideways = false
    /**
     * Zero marks the layout as needing arrangement; the inset listener resets it to force a
     * rearrange.
     */
    private var arrangedWidth = 0
    private var arrangedHeight = 0
    private var leftInset = 0
    private var topInset = 0
    private var rightInset = 0
    private var bottomInset = 0
    /**
     * Starts at -1, which no real frame index can equal, so the first render always writes the
     * counters.
     */
    private var lastCountFrame = -1L
    /**
     * Empty spacer at the top of the flow. In portrait it takes the hero height, so the text
     * starts below the illustration and the header floats over it.
     */
    private var masthead: FrameLayout = FrameLayout(context)
    /**
     * Array order sets the fade-in delay: each group starts 90 ms after the one before it.
     */
    private val revealGroups = arrayOf<View>(headline, intro, measures, stats, footer)
    private val numberViews = ArrayList<TextView>()

    init {
        setBackgroundColor(paper)
        addView(artwork)
        addView(scroller)
        scroller.addView(flow)
        flow.addView(masthead, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0))
        flow.addView(body)

        body.addView(header)
        body.append(headline, 10)
        body.append(intro, 11)
        body.append(measures, 18)
        // These targets and their order must match the constants hard-coded in render, which
        // writes numberViews[0] and [1].
        addMeasure(17835, "寻亲成功案例")
        addMeasure(418800, "登记志愿者")
        body.append(stats, 7)
        body.append(footer, 15)

        // Keeps muted's RGB and sets alpha to 0x44, about 27% opacity, giving a faint divider
        // line.
        footer.addView(View(context).apply { setBackgroundColor(muted and 0xFFFFFF or 0x44000000) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)))
        footer.append(label("家寻宝贝  ·  宝贝寻家", 15f, ink), 10)
        footer.append(label("www.baobeihuijia.com　｜　0435-3338090", 12f, muted, false), 4)
        footer.append(label("公益广告 · 传递温暖", 11f, muted, false), 7)
        setOnApplyWindowInsetsListener { _, windowInsets ->
            // New insets make the next measure arrange the layout again, even at the same size.
            arrangedWidth = 0
            // WindowInsets.Type and CONSUMED exist from API 30; older systems give the same
            // system-bar insets through the system-window getters.
            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                leftInset = windowInsets.systemWindowInsetLeft
                topInset = windowInsets.systemWindowInsetTop
                rightInset = windowInsets.systemWindowInsetRight
                bottomInset = windowInsets.systemWindowInsetBottom
                requestLayout()
                return@setOnApplyWindowInsetsListener windowInsets.consumeSystemWindowInsets()
            }
            val types =
                @Suppress("DEPRECATION")
                WindowInsets.Type.systemBars()
            val insets = windowInsets.getInsets(types)
            leftInset = insets.left
            topInset = insets.top
            rightInset = insets.right
            bottomInset = insets.bottom
            requestLayout()
            WindowInsets.CONSUMED
        }
        // At time 0 the counters read 0 and every reveal group has alpha 0, so the text starts
        // hidden.
        render(0L, false)
    }

    private fun addMeasure(
        count: Int,
        title: String,
    ) {
        val cell = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val num = label("0", 28f, rose, serif = true).apply {
            // Tabular digits keep each figure's width steady while the count animates.
            setFontFeatureSettings("tnum")
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        val caption = label(title, 12f, muted, false)
        // The moving number is hidden from accessibility; the cell announces the final count
        // instead.
        cell.contentDescription = "$title ${numbers.format(count)}"
        numberViews += num
        cell.addView(num)
        cell.append(caption, 3)
        // Zero width with weight 1 splits the row equally between the cells.
        measures.addView(cell,
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    }

    private fun LinearLayout.append(
        view: View,
        top: Int,
    ) = addView(view,
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(top) })

    /**
     * Rounds to the nearest pixel, e.g. 18 at density 2.75 is 49.5, which becomes 50.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()

    private fun label(
        value: String,
        size: Float,
        color: Int,
        bold: Boolean = true,
        serif: Boolean = false,
    ) = TextView(context).apply {
        text = value
        textSize = size
        setIncludeFontPadding(false)
        setTextColor(color)
        typeface = Typeface.create(if (serif) "serif" else "sans-serif",
            if (bold) Typeface.BOLD else Typeface.NORMAL)
    }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // The layout is only worked out again when the measured size differs from the last
        // arranged size, or new insets arrived. A size of zero in either direction is ignored.
        if (width > 0 && height > 0 && (width != arrangedWidth || height != arrangedHeight)) {
            arrangedWidth = width
            arrangedHeight = height
            // Example: 1000×800 gives 800×1.12 = 896, and 1000 ≥ 896, so the layout is sideways.
            sideways = width >= (height * 1.12f).toInt()
            // Only the width between the side insets counts toward the compact threshold.
            compact = width - leftInset - rightInset < dp(370)
            val density = resources.displayMetrics.density
            val padding = when {
                // Scales with width, clamped to 18–48 dp; e.g. width 2000 at density 2 gives 68
                // px, which lies between 36 and 96.
                sideways -> minOf(dp(48), maxOf(dp(18), (width * 0.034f).roundToInt()))
                width / density >= 600f -> dp(48)
                compact -> dp(20)
                else -> dp(26)
            }
            val contentWidth = when {
                // Example: width 1000 at density 1 gives max(244, 460) = 460 px for the column.
                sideways -> maxOf(dp(244), (width * 0.46f).roundToInt()).coerceAtMost(width)
                else -> width
            }
            val hero =
                if (sideways) height else (height * if (width / density >= 600f) 0.48f else 0.41f).roundToInt()
            // The illustration starts 12 dp inside the column's right edge, so the two overlap
            // slightly.
            val artworkLeft = if (sideways) contentWidth - dp(12) else 0
            // wide starts as null, so the first arrangement always loads an image, whichever
            // orientation it is.
            if (artwork.wide != sideways) {
                val version = "charity/v${artwork.owner.edition + 1}"
                val name = if (sideways) "landscape" else "portrait"
                // Example: edition 1 in sideways mode opens charity/v2/landscape.webp. If decoding
                // yields null, onDraw draws nothing.
                artwork.image = artwork.context.assets.open("$version/$name.webp").use(BitmapFactory::decodeStream)
                artwork.wide = sideways
                // The gradient's direction depends on wide, and onSizeChanged may not fire if the
                // size is unchanged, so the scrim is rebuilt here.
                artwork.rebuildScrim(artwork.width, artwork.height)
                artwork.invalidate()
            }
            artwork.layoutParams =
                LayoutParams(width - artworkLeft, hero).apply { leftMargin = artworkLeft }
            // The scroller is left-aligned and only contentWidth wide, so in sideways mode the
            // illustration shows to its right.
            scroller.layoutParams = LayoutParams(contentWidth,
                LayoutParams.MATCH_PARENT,
                Gravity.LEFT or Gravity.TOP)
            masthead.layoutParams =
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    if (sideways) 0 else hero)
            if (sideways) {
                // In sideways mode there is no masthead area, so the header moves to the top of
                // the body column.
                if (header.parent !== body) {
                    masthead.removeView(header)
                    body.addView(header, 0, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT))
                }
                header.setTextColor(muted)
            } else {
                if (header.parent !== masthead) {
                    body.removeView(header)
                    masthead.addView(header)
                }
                // Margins include the insets because the masthead spans the full screen behind the
                // system bars.
                header.layoutParams = FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.LEFT or Gravity.TOP).apply {
                    leftMargin = leftInset + padding
                    rightMargin = dp(101) + rightInset
                    topMargin = dp(22) + topInset
                }
                // These fixed colours sit over the illustration, where the palette's muted colour
                // would be used in the body.
                header.setTextColor(if (edition == 2) 0xFFFFE5BC.toInt() else 0xFF3D412F.toInt())
            }
            // The top inset is added only when sideways, since the masthead absorbs it in
            // portrait. The right inset is dropped when sideways because the column does not reach
            // the right edge.
            body.setPadding(leftInset + padding,
                if (sideways) dp(28) + topInset else dp(9),
                padding + if (sideways) 0 else rightInset,
                dp(22) + bottomInset)
            // Opaque background so the column hides the illustration beneath it as it scrolls up.
            body.setBackgroundColor(paper)
            headline.textSize =
                if (compact || sideways && contentWidth < dp(340)) 28f else 34f
            numberViews.forEach { it.textSize = if (compact || contentWidth < dp(340)) 23f else 29f }
            // Tall sideways screens centre the column vertically; otherwise it is top-aligned.
            flow.gravity = if (sideways && height > dp(560)) Gravity.CENTER_VERTICAL else Gravity.TOP
        }
        // Runs after the layout params are replaced, so the children are measured with the new
        // arrangement.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun render(
        timeMillis: Long,
        settled: Boolean,
    ) {
        val elapsed = timeMillis.coerceIn(0L, 4_000L)
        // The count finishes at 3.6 s while the fades and motion run to 4 s; settled jumps
        // straight to the end.
        val countElapsed = if (settled) 3_600L else elapsed.coerceAtMost(3_600L)
        // Counter text changes at most once per 65 ms frame.
        val frame = countElapsed / 65L
        // Example: a call at 3580 ms and the settled call both give frame 55. Without the string
        // check, the final figures would not be written.
        if (frame != lastCountFrame || (countElapsed == 3_600L && numberViews[0].text != "17,835")) {
            lastCountFrame = frame
            // Cubic ease-out for the count-up
            val inverse = 1f - countElapsed / 3_600f
            // Example: at 1800 ms inverse is 0.5, eased is 0.875, and the first figure shows
            // 15,606.
            val eased = 1f - inverse * inverse * inverse
            numberViews[0].text = numbers.format((17_835f * eased).roundToInt())
            numberViews[1].text = numbers.format((418_800f * eased).roundToInt())
        }
        // Each group fades over 280 ms after its delay; e.g. at 460 ms the measures group, index
        // 2, reaches (460−180)/280 = 1.
        revealGroups.forEachIndexed { index, view ->
            view.alpha = when {
                settled -> 1f
                else -> ((elapsed - index * 90L) / 280f).coerceIn(0f, 1f)
            }
        }
        // Zoom progress from 0 to 1 over 4 s; settled resets it to 0.
        val motion = when {
            settled -> 0f
            else -> elapsed / 4_000f
        }
        // Redraws only when the value changes, so repeated settled calls cost nothing.
        if (artwork.motion != motion) {
            artwork.motion = motion
            artwork.invalidate()
        }
    }

    /**
     * Draws the bitmap with cover scaling, then a gradient scrim in the owner's paper colour on
     * top.
     */
    class Illustration(val owner: CharityIntroView) : View(owner.context) {
        var image: Bitmap? = null
        var motion = 0f
        /**
         * Null until the first load, which lets onMeasure tell "never loaded" from either
         * orientation.
         */
        var wide: Boolean? = null
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        private val scrim = Paint()
        private val bounds = RectF()
        private val matrix = Matrix()
        private val crop = RectF()

        init {
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        override fun onSizeChanged(
            width: Int,
            height: Int,
            oldWidth: Int,
            oldHeight: Int,
        ) {
            rebuildScrim(width, height)
        }

        fun rebuildScrim(
            width: Int,
            height: Int,
        ) {
            // A zero-sized view has no gradient to build; onSizeChanged calls again once a size
            // exists.
            if (width < 1 || height < 1) return
            // The same colour with zero alpha, so the gradient fades paper into transparency.
            val solid = owner.paper and 0xFFFFFF
            // Wide: opaque at the left edge, clear beyond 16% of the width, blending into the text
            // column. Portrait: clear down to 87% of the height, then opaque at the bottom,
            // blending into the body.
            scrim.setShader(when {
                wide == true ->
                    LinearGradient(0f,
                        0f,
                        width * 0.16f,
                        0f,
                        owner.paper,
                        solid,
                        Shader.TileMode.CLAMP)
                else ->
                    LinearGradient(0f,
                        height * 0.87f,
                        0f,
                        height.toFloat(),
                        solid,
                        owner.paper,
                        Shader.TileMode.CLAMP)
            })
        }

        override fun onDraw(canvas: Canvas) {
            val source = image ?: return
            if (width <= 0 || height <= 0) return
            val landscape = wide == true
            // Portrait uses a fixed source rectangle in bitmap pixels, which assumes the portrait
            // asset is at least that large.
            if (landscape) crop.set(0f,
                0f,
                source.width.toFloat(),
                source.height.toFloat()) else crop.set(0f, 414f, 900f, 1058f)
            // The larger ratio fills the view completely and crops any overflow.
            val baseScale = maxOf(width / crop.width(), height / crop.height())
            // At motion 1 the image is 1.2% larger, a slow zoom.
            val scale = baseScale * (1f + motion * 0.012f)
            val horizontalAnchor = if (landscape) 0.6f else 0.5f
            // The anchor splits the overflow; e.g. a 1200 px image in a 1000 px landscape view
            // gives left −120, trimming 120 on the left and 80 on the right.
            val left = (width - crop.width() * scale) * horizontalAnchor
            val top = (height - crop.height() * scale) * 0.5f
            matrix.setScale(scale, scale)
            // Shifts by the crop origin so the crop rectangle, not the bitmap's corner, lands at
            // left/top.
            matrix.postTranslate(left - crop.left * scale, top - crop.top * scale)
            canvas.drawBitmap(source, matrix, paint)
            bounds.set(0f, 0f, width.toFloat(), height.toFloat())
            // Drawn after the bitmap so the gradient covers it.
            canvas.drawRect(bounds, scrim)
        }
    }

}
