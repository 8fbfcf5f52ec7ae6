/*
 * Draws an animated startup splash from a single externally set clock. onLayout sizes and
 * positions the icon, title, channel row and footer for the current bounds, and builds the
 * layout-dependent shaders. onDraw reads `elapsed` and `reduced` and derives every fade, scale,
 * sheen and particle position from them through `phase`. Nothing in this class advances `elapsed`
 * or schedules a redraw, so the owner must update it and invalidate each frame. On the full path,
 * title particles are sampled lazily on the first frame of the assemble window and reset on every
 * layout.
 */
package com.github.kr328.clash.startup;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.kk.beauty.R;

import kotlin.random.Random;
import kotlin.random.RandomKt;
import kotlin.ranges.RangesKt;

public final class BrandIntroView extends View {
    private static final double TAU = 2.0 * Math.PI;

    public final String title;
    public final String channelLabel;
    public final String footer;
    public final float density;
    /**
     * Low-RAM devices skip the particle pass and fade the title in directly, with a shorter
     * assemble window.
     */
    public final boolean lowMemoryDevice;
    public final Bitmap icon;
    /**
     * A 32x32 copy of the icon; stretched over the full icon bounds, it gives a blurred first look
     * while the sharp icon fades in.
     */
    public final Bitmap softIcon;
    public final RectF iconBounds = new RectF();
    public final RectF lensBounds = new RectF();
    public final Path iconMask = new Path();
    public final Path lensMask = new Path();
    public final Paint field = new Paint();
    public final Paint logo = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint glass = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Matrix glassMatrix = new Matrix();
    public final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    public final Paint footerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    public final Paint channelLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    public final Paint channelHandlePaint = new Paint(channelLabelPaint);
    /**
     * One x position per footer character, filled in onLayout and read in onDraw; it is indexed by
     * character, so it must hold at least footer.length() entries.
     */
    public final float[] footerOffset = new float[10];
    public final Paint dots = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Each tint colors one contiguous third of the particles, so the three groups can be drawn
     * with one drawPoints call each.
     */
    public final int[] tints = new int[]{
        Color.rgb(250, 249, 244),
        Color.rgb(211, 223, 233),
        Color.rgb(232, 219, 192),
    };
    /**
     * Interleaved x,y pairs for 432 particles, stored in tint-group order: a start point on a ring
     * around the icon.
     */
    public final float[] starts = new float[864];
    /**
     * Bezier control point for each particle, placed below and outside the icon so the paths swing
     * down before reaching the title.
     */
    public final float[] bends = new float[864];
    /**
     * Sampled title pixels in view coordinates; points is rewritten every frame with the current
     * Bezier position.
     */
    public final float[] targets = new float[864];
    public final float[] points = new float[864];
    /**
     * Per-particle start delay in ms, from 0 to 140, indexed by particle, not by coordinate.
     */
    public final float[] delays = new float[432];
    /**
     * False until sampling finds at least one opaque pixel; onLayout clears it so the targets
     * follow the new geometry.
     */
    public boolean particlesReady;

    /**
     * Animation clock, compared against the millisecond bounds passed to phase.
     */
    public long elapsed;
    /**
     * When true, onDraw skips scaling, the soft icon, the sheen and the particles, and compresses
     * all fades into the first 500 ms.
     */
    public boolean reduced;
    public float centerX;
    public float titleBaseline;
    public float channelBaseline;
    public float channelLabelX;
    public float channelHandleX;
    public float footerBaseline;

    public BrandIntroView(final Context context) {
        super(context);
        title = context.getString(R.string.application_name);
        channelLabel = context.getString(R.string.startup_official_channel_label);
        footer = "NT  /  1.8";
        density = getResources().getDisplayMetrics().density;
        lowMemoryDevice = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).isLowRamDevice();
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Halves the decode when the largest icon size fits in 512 px: at density 3, 148*3=444
        // gives a sample size of 2; at 3.5, 518 keeps full size.
        options.inSampleSize = 148f * density <= 512f ? 2 : 1;
        icon = BitmapFactory.decodeResource(getResources(), R.drawable.nt_intro_launcher, options);
        softIcon = Bitmap.createScaledBitmap(icon, 32, 32, true);
        titlePaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        footerPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        footerPaint.setColor(Color.rgb(166, 171, 178));
        channelLabelPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        channelLabelPaint.setColor(Color.rgb(174, 183, 194));
        channelHandlePaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        channelHandlePaint.setColor(Color.rgb(223, 233, 242));
        dots.setStrokeCap(Paint.Cap.ROUND);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override
    public final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Draws the background before the layout check, so a view that has not been laid out shows
        // only this layer; the shader is null until onLayout runs.
        canvas.drawRect(0f, 0f, getWidth(), getHeight(), field);
        // iconBounds stays empty until onLayout has run, so no element has a position yet.
        if (iconBounds.isEmpty()) {
            return;
        }
        final float breath = 1f - phase(0, reduced ? 150 : 200);
        // Cubic ease-out: at half time breath is 0.5 and areaProgress is 1-0.125=0.875.
        final float areaProgress = 1f - breath * breath * breath;
        final int state = canvas.save();
        if (!reduced && areaProgress < 1f) {
            // Grows the icon from 94% to full size around its own center.
            final float scale = 0.94f + 0.06f * areaProgress;
            canvas.scale(scale, scale, centerX, iconBounds.centerY());
        }
        // Every icon layer, including the sheen, is clipped to the rounded-rect mask built in
        // onLayout; restoreToCount below removes this clip and the scale.
        canvas.clipPath(iconMask);
        if (!reduced && areaProgress < 1f) {
            logo.setAlpha((int) (235f * areaProgress));
            canvas.drawBitmap(softIcon, null, iconBounds, logo);
        }
        // Squaring the progress keeps the sharp icon faint while the soft copy dominates early on.
        logo.setAlpha((int) (255f * areaProgress * areaProgress));
        canvas.drawBitmap(icon, null, iconBounds, logo);
        if (!reduced && elapsed >= 200L && elapsed < 800L) {
            final float width = iconBounds.width();
            // Maps the 200–800 ms window to -0.39..1.25 of the icon width. At 0 the band's
            // top-right edge sits at -0.03w, and at 1 its bottom-left edge sits at 1.0w, so the
            // band enters and leaves fully outside the icon.
            final float progress = phase(200, 800) * 1.64f - 0.39f;
            final float left = iconBounds.left + progress * width;
            // The band is a parallelogram 0.36w wide whose bottom edge is shifted 0.25w left of
            // its top edge.
            final float mirrorReach = width * 0.36f;
            final float mirrorSkew = width * 0.25f;
            lensMask.rewind();
            lensMask.moveTo(left, iconBounds.top);
            lensMask.lineTo(left + mirrorReach, iconBounds.top);
            lensMask.lineTo(left + mirrorReach - mirrorSkew, iconBounds.bottom);
            lensMask.lineTo(left - mirrorSkew, iconBounds.bottom);
            lensMask.close();
            canvas.clipPath(lensMask);
            lensBounds.set(iconBounds);
            // A slightly shifted, semi-transparent copy inside the band imitates refraction
            // through glass.
            lensBounds.offset(width * 0.013f, -width * 0.006f);
            logo.setAlpha(118);
            canvas.drawBitmap(icon, null, lensBounds, logo);
            // The glass gradient is defined from the origin in onLayout, so it is moved to the
            // band's left edge each frame.
            glassMatrix.setTranslate(left, iconBounds.top);
            final Shader shader = glass.getShader();
            if (shader != null) {
                shader.setLocalMatrix(glassMatrix);
            }
            canvas.drawRect(iconBounds, glass);
        }
        canvas.restoreToCount(state);

        // Both the low-memory and normal paths start at 600 ms; only their end times differ.
        final long assembleStart = reduced ? 100L : lowMemoryDevice ? 600L : 600L;
        final long assembleEnd = reduced ? 290L : lowMemoryDevice ? 1110L : 1350L;
        float titleProgress = phase((int) assembleStart, (int) assembleEnd);
        // Particles run only on the full path and only inside the assemble window; outside it
        // titleProgress keeps its plain phase value, which is 1 after the window ends.
        if (!reduced && !lowMemoryDevice && assembleStart <= elapsed && elapsed < assembleEnd) {
            if (!particlesReady) {
                // Render the title offscreen and sample its opaque pixels as particle targets.
                final float textScale = Math.min(1f, 2f / density);
                final Paint measurePaint = new Paint(titlePaint);
                measurePaint.setTextSize(measurePaint.getTextSize() * textScale);
                measurePaint.setAlpha(255);
                // Adds 2 px of padding on each side, so anti-aliased edges are not cut off.
                final int textWidth = Math.max(1, (int) Math.ceil(measurePaint.measureText(title))) + 4;
                final int textHeight = Math.max(1, (int) Math.ceil(measurePaint.descent() - measurePaint.ascent())) + 4;
                // measurePaint copies the center alignment, so drawing at half the bitmap width
                // centers the text.
                final float textLeft = textWidth / 2f;
                // ascent is negative, so the baseline sits 2 px plus the full ascent below the
                // top.
                final float textTop = 2f - measurePaint.ascent();
                final Bitmap textBitmap = Bitmap.createBitmap(textWidth, textHeight, Bitmap.Config.ARGB_8888);
                new Canvas(textBitmap).drawText(title, textLeft, textTop, measurePaint);
                final int[] textPixels = new int[textWidth * textHeight];
                textBitmap.getPixels(textPixels, 0, textWidth, 0, 0, textWidth, textHeight);
                textBitmap.recycle();
                int total = 0;
                for (final int pixel : textPixels) if (Color.alpha(pixel) > 100) total += 1;
                // With no opaque pixel found, particlesReady stays false and sampling is retried
                // on the next frame.
                if (total != 0) {
                    // A fixed seed gives the same particle layout on every run.
                    final Random random = RandomKt.Random(19637);
                    int current = 0;
                    int nextPixel = 0;
                    for (int i = 0; i < starts.length / 2; i += 1) {
                        // Stratified pick: particle i takes a random opaque pixel from the i-th of
                        // 432 equal slices. Because targets never decrease, the pixel walk below
                        // only moves forward. With fewer than 432 opaque pixels, several particles
                        // can share a pixel.
                        final int target = Math.min(total - 1, (int) ((i + random.nextFloat()) * total / (starts.length / 2)));
                        // Stops just after the (target+1)-th opaque pixel, so nextPixel-1 is that
                        // pixel's index.
                        while (current <= target && nextPixel < textPixels.length) {
                            if (Color.alpha(textPixels[nextPixel]) > 100) current += 1;
                            nextPixel += 1;
                        }
                        final int textIndex = nextPixel - 1;
                        // Particles are stored grouped by tint so each group can be drawn in one call.
                        final int particleIndex = (starts.length / 2 / tints.length) * (i % tints.length) + i / tints.length;
                        // Converts the bitmap column and row, measured from the pixel center, into
                        // view offsets from the title anchor and baseline.
                        targets[particleIndex * 2] = centerX
                            + (textIndex % textWidth + 0.5f - textLeft) / textScale;
                        targets[particleIndex * 2 + 1] = titleBaseline
                            + (textIndex / textWidth + 0.5f - textTop) / textScale;

                        // Builds a 53-bit fraction in [0,1) from 26 and 27 random bits, then
                        // scales it to a full-circle angle.
                        final double angle = (((long) random.nextBits(26) << 27) + random.nextBits(27)) / 9007199254740992.0 * TAU;
                        final float x = (float) Math.cos(angle);
                        final float y = (float) Math.sin(angle);
                        final float logoSize = iconBounds.width();
                        // Starts lie on a ring from 0.25 to 0.48 icon widths around the icon
                        // center.
                        final float radius = logoSize * (0.25f + random.nextFloat() * 0.23f);
                        starts[particleIndex * 2] = centerX + x * radius;
                        starts[particleIndex * 2 + 1] = iconBounds.centerY() + y * radius;
                        // The bend is pushed outward by 0.65–1.05 icon widths and lowered by 0.7
                        // icon widths, so paths arc below the icon.
                        bends[particleIndex * 2] = centerX + x * logoSize * (0.65f + random.nextFloat() * 0.4f);
                        bends[particleIndex * 2 + 1] = iconBounds.centerY()
                            + y * logoSize * 0.67f + logoSize * 0.7f;
                        delays[particleIndex] = random.nextFloat() * 140f;
                    }
                    particlesReady = true;
                }
            }

            if (particlesReady) {
                // Dots fade in over the first 110 ms and fade out from 1180 to 1350 ms, while the
                // title text fades in.
                final float dotAlpha = Math.min(phase((int) assembleStart, (int) (assembleStart + 110)),
                    1f - phase(1180, 1350));
                for (int i = 0; i < starts.length / 2; i += 1) {
                    // Each particle moves over 525 ms after its own delay, with cubic ease-out. On
                    // the full path the last one lands by 600+140+525=1265 ms.
                    final float time = 1f - RangesKt.coerceIn((elapsed - assembleStart - delays[i]) / 525f, 0f, 1f);
                    final float p = 1f - time * time * time;
                    final float itp = 1f - p;
                    // Quadratic Bezier from start through bend to target.
                    points[i * 2] = itp * itp * starts[i * 2]
                        + 2f * itp * p * bends[i * 2] + p * p * targets[i * 2];
                    points[i * 2 + 1] = itp * itp * starts[i * 2 + 1]
                        + 2f * itp * p * bends[i * 2 + 1] + p * p * targets[i * 2 + 1];
                }
                final int groupSize = starts.length / 2 / tints.length;
                for (int group = 0; group < tints.length; group += 1) {
                    dots.setColor(tints[group]);
                    dots.setAlpha((int) (195f * dotAlpha));
                    // Later groups draw thicker dots: 0.95, 1.09 and 1.23 dp; the round cap set in
                    // the constructor makes them circles.
                    dots.setStrokeWidth((0.95f + group * 0.14f) * density);
                    canvas.drawPoints(points, group * groupSize * 2, groupSize * 2, dots);
                }
            }
            // During the particle window the title fades in only over the last 210 ms (1140–1350),
            // as the dots fade out.
            titleProgress = phase((int) (assembleEnd - 210L), (int) assembleEnd);
        }
        if (titleProgress > 0f) {
            titlePaint.setAlpha((int) (255f * titleProgress));
            canvas.drawText(title, centerX, titleBaseline, titlePaint);
        }

        // The channel row appears after the title has finished: 1350–1620 ms, or 290–440 ms when
        // reduced.
        final float channelStart = reduced ? 290f : 1350f;
        final float channelEnd = reduced ? 440f : 1620f;
        final float channelProgress = phase((int) channelStart, (int) channelEnd);
        if (channelProgress > 0f) {
            channelLabelPaint.setAlpha((int) (255f * channelProgress));
            channelHandlePaint.setAlpha(channelLabelPaint.getAlpha());
            canvas.drawText(channelLabel, channelLabelX, channelBaseline, channelLabelPaint);
            canvas.drawText("@example_channel", channelHandleX, channelBaseline, channelHandlePaint);
        }
        // The footer starts during the channel fade and peaks at alpha 205, so it stays dimmer
        // than the other text.
        final float meta = phase(reduced ? 320 : 1480, reduced ? 500 : 1750);
        if (meta > 0f) {
            footerPaint.setAlpha((int) (205f * meta));
            // Draws one character at a time at the offsets from onLayout, which include the extra
            // letter spacing.
            for (int i = 0; i < footer.length(); i += 1) {
                canvas.drawText(footer, i, i + 1, footerOffset[i], footerBaseline, footerPaint);
            }
        }
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(final AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Presents the view as text, so accessibility services read the composed string as its
        // content.
        info.setClassName("android.widget.TextView");
        // Adds the version with a fullwidth comma only if the title does not already contain it.
        final String titleWithVersion = title.contains("1.8") ? title : title + "\uff0c1.8";
        info.setText(titleWithVersion + "\uff0c" + channelLabel + " @example_channel");
    }

    @Override
    public final void onLayout(final boolean changed, final int left, final int top,
            final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Clamped to at least 1 so the ratios below never start from zero or a negative size.
        final float width = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
        final float height = Math.max(1, getHeight() - getPaddingTop() - getPaddingBottom());
        centerX = getPaddingLeft() + width / 2f;

        // Aims for 28% of the width, held between 112 and 148 dp, then caps it at 38% of the
        // height and 72% of the width.
        final float iconSize = Math.min(RangesKt.coerceIn(width * 0.28f, 112f * density, 148f * density),
            Math.min(height * 0.38f, width * 0.72f));
        titlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            RangesKt.coerceIn(width / density * 0.073f, 24f, 30f), getResources().getDisplayMetrics()));
        final float titleWidth = titlePaint.measureText(title);
        // Shrinks the title in proportion so it fits within 86% of the width.
        if (titleWidth > width * 0.86f) {
            titlePaint.setTextSize(width * 0.86f / titleWidth * titlePaint.getTextSize());
        }
        titlePaint.setTextSize(Math.min(titlePaint.getTextSize(), height * 0.12f));
        final float channelSize = Math.min(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            14f, getResources().getDisplayMetrics()), Math.min(width * 0.068f, height * 0.07f));
        channelLabelPaint.setTextSize(channelSize);
        channelHandlePaint.setTextSize(channelSize);
        final float labelWidth = channelLabelPaint.measureText(channelLabel);
        final float handleWidth = channelHandlePaint.measureText("@example_channel");
        // The channel row is centered as a whole: label, a gap of 0.52 text size, then the handle.
        final float gap = channelSize * 0.52f;
        final float channelRowWidth = labelWidth + gap + handleWidth;
        channelLabelX = centerX - channelRowWidth / 2f;
        channelHandleX = channelLabelX + labelWidth + gap;
        final float titleGap = Math.min(26f * density, height * 0.052f);
        final float metaGap = Math.min(8f * density, height * 0.025f);
        final float brandHeight = iconSize + titleGap + titlePaint.descent()
            - titlePaint.ascent() + metaGap
            + channelLabelPaint.descent() - channelLabelPaint.ascent();
        // Centers the icon, title and channel stack at 45% of the height in landscape and 46%
        // otherwise, which lifts it slightly above the middle.
        final float brandTop = getPaddingTop() + height * (width > height ? 0.45f : 0.46f)
            - brandHeight / 2f;

        iconBounds.set(centerX - iconSize / 2f, brandTop, centerX + iconSize / 2f,
            brandTop + iconSize);
        iconMask.rewind();
        // Corner radius is 22.7% of the icon size.
        iconMask.addRoundRect(iconBounds, iconSize * 0.227f, iconSize * 0.227f,
            Path.Direction.CW);
        titleBaseline = iconBounds.bottom + titleGap - titlePaint.ascent();
        channelBaseline = titleBaseline + titlePaint.descent() + metaGap
            - channelLabelPaint.ascent();

        footerPaint.setTextSize(Math.min(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            10.5f, getResources().getDisplayMetrics()),
            Math.min(width * 0.043f, height * 0.048f)));
        final float letterSpacing = footerPaint.getTextSize() * 0.16f;
        // Letter spacing goes only between characters, so there are length-1 gaps.
        float footerWidth = footerPaint.measureText(footer) + letterSpacing * (footer.length() - 1);
        float currentX = centerX - footerWidth / 2f;
        for (int i = 0; i < footer.length(); i += 1) {
            footerOffset[i] = currentX;
            currentX += footerPaint.measureText(footer, i, i + 1) + letterSpacing;
        }
        // The inset from the bottom is min(24 dp, 5.5% of the height), measured to the descent so
        // descenders stay clear.
        footerBaseline = getPaddingTop() + height
            - Math.min(24f * density, height * 0.055f) - footerPaint.descent();

        field.setShader(new RadialGradient(centerX, iconBounds.centerY(),
            Math.max(width, height) * 0.75f, Color.rgb(23, 27, 32), Color.rgb(10, 11, 13),
            Shader.TileMode.CLAMP));
        // A thin diagonal highlight about 0.34 icon widths long, mostly transparent with a bright
        // streak near 78%.
        glass.setShader(new LinearGradient(0f, 0f, iconSize * 0.34f, iconSize * 0.085f,
            new int[]{0x00FFFFFF, 0x18465972, 0x72BDCBD9, 0xAFF7FAFD, 0x28E3EBEE, 0x00FFFFFF},
            new float[]{0f, 0.21f, 0.67f, 0.78f, 0.83f, 1f}, Shader.TileMode.CLAMP));
        // The particle targets depend on centerX, titleBaseline and iconBounds, so they are
        // resampled on the next assemble frame.
        particlesReady = false;
    }

    /**
     * Linear progress of elapsed from startMs to endMs, clamped to 0..1: for example, elapsed 500
     * gives phase(200, 800) = 0.5.
     */
    public final float phase(final int startMs, final int endMs) {
        return RangesKt.coerceIn((elapsed - startMs) / (float) (endMs - startMs), 0f, 1f);
    }
}
