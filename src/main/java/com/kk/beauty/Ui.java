/*
 * Builds the simple screen's views in code. button reuses text for its label and gives it a Glass
 * background with 14 dp corners and a 1 dp border, plus a click listener that runs the given
 * Runnable; logoView draws the initials on an oval badge. dp converts density-independent sizes to
 * whole pixels, both for these views and for Glass.
 */
package com.kk.beauty;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/** The views of the simple screen, drawn in code like the screen itself. */
final class Ui {
    static final int INK = 0xFF17324A;

    private Ui() {
    }

    /**
     * Rounds to the nearest pixel: 14 dp at density 2.75 is 38.5, which becomes 39.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static TextView text(Context context, String value, float sizeSp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        // The one-argument setTextSize takes scaled pixels (sp).
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        return view;
    }

    static TextView button(Context context, String label, Runnable action) {
        TextView view = text(context, label, 14, INK);
        view.setGravity(Gravity.CENTER);
        view.setBackground(new Glass(context, 14, 1));
        view.setClickable(true);
        view.setOnClickListener(v -> action.run());
        return view;
    }

    /** The brand mark: a solid round badge with the initials. */
    static View logoView(Context context, int sizeDp) {
        // The text size follows the badge size: sizeDp 52 gives 20 sp. The view's own size is left
        // to the layout.
        TextView logo = text(context, "KK", sizeDp / 2.6f, 0xFFFFFFFF);
        logo.setGravity(Gravity.CENTER);
        logo.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable badge = new GradientDrawable();
        badge.setShape(GradientDrawable.OVAL);
        badge.setColor(0xFF469ED6);
        logo.setBackground(badge);
        return logo;
    }

    /** A card background: translucent white, rounded, with a light border of strokeDp. */
    static final class Glass extends Drawable {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF bounds = new RectF();
        private final float radius;

        Glass(Context context, int radiusDp, int strokeDp) {
            radius = dp(context, radiusDp);
            fill.setColor(0xB3FFFFFF);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(dp(context, strokeDp));
            stroke.setColor(0xFFD3E6F0);
        }

        @Override public void draw(Canvas canvas) {
            // A stroke is drawn centred on the outline, so insetting by half its width keeps the
            // whole border inside the bounds: a 3 px stroke is inset 1.5 px.
            float inset = stroke.getStrokeWidth() / 2f;
            bounds.set(getBounds());
            bounds.inset(inset, inset);
            // The fill goes first, so the border is painted on top of it.
            canvas.drawRoundRect(bounds, radius, radius, fill);
            canvas.drawRoundRect(bounds, radius, radius, stroke);
        }

        @Override public void setAlpha(int alpha) {
            fill.setAlpha(alpha);
            stroke.setAlpha(alpha);
        }

        @Override public void setColorFilter(ColorFilter filter) {
            fill.setColorFilter(filter);
            stroke.setColorFilter(filter);
        }

        /**
         * Translucent because the fill colour's alpha is below full.
         */
        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
