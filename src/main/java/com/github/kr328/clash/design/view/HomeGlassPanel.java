/*
 * Draws a rounded panel whose backdrop is a scaled slice of a downsampled wallpaper, placed so it
 * lines up with the surface view elsewhere in the window, then a dark gradient tint and a faint
 * light border over it. The bitmap is decoded once and kept in a static field that later instances
 * reuse. Attaching finds the surface by id from the root view and registers a scroll listener that
 * invalidates this panel, and each draw recomputes the offset from both views' window positions.
 * Size changes rebuild the inset bounds and the gradient that drawing relies on.
 */
package com.github.kr328.clash.design.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

import com.kk.beauty.R;

import kotlin.ranges.RangesKt;

public final class HomeGlassPanel extends LinearLayout {
    public static Bitmap blurredWallpaper;

    public final HomeGlassPanelScrollListener onScroll = new HomeGlassPanelScrollListener(this);
    public final float density = getResources().getDisplayMetrics().density;
    /**
     * Read after the super constructor has applied the layout id, so the navigation panel gets
     * 28dp corners and others 24dp; the outline and every draw use it.
     */
    public final float radius = (getId() == R.id.home_navigation ? 28 : 24) * density;
    public final RectF bounds = new RectF();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Matrix matrix = new Matrix();
    public final int[] ownPosition = new int[2];
    public final int[] canvasPosition = new int[2];
    public final Bitmap wallpaper;
    public final BitmapShader refraction;
    public LinearGradient tint;
    public View canvasView;

    public HomeGlassPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        Bitmap bitmap = blurredWallpaper;
        if (bitmap == null) {
            Resources resources = getResources();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at one sixteenth of each side, so a 1600x3200 image becomes 100x200;
            // inScaled false stops density rescaling.
            options.inSampleSize = 16;
            options.inScaled = false;
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.nt_home_rings, options);
            blurredWallpaper = bitmap;
        }
        wallpaper = bitmap;
        refraction = new BitmapShader(wallpaper, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Defaults to vertical only when the layout gives no orientation, since LinearLayout
        // otherwise lays out horizontally.
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "orientation") == null)
            setOrientation(VERTICAL);
        // Lets onDraw run for this layout even without a background.
        setWillNotDraw(false);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        setClipToOutline(true);
        setElevation(6 * density);
    }

    @Override public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        canvasView = getRootView().findViewById(R.id.home_surface);
        getViewTreeObserver().addOnScrollChangedListener(onScroll);
    }

    @Override public final void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(onScroll);
        canvasView = null;
        super.onDetachedFromWindow();
    }

    @Override public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float stroke = .5f * density;
        // Inset by half a dp so the 1dp border, stroked centred on the edge, stays inside the
        // view.
        bounds.set(stroke, stroke, w - stroke, h - stroke);
        boolean navigation = getId() == R.id.home_navigation;
        // Gradient ends are kept at least 1 so a zero-size view still gets a non-degenerate
        // gradient.
        tint = new LinearGradient(0, 0, RangesKt.coerceAtLeast(w, 1f), RangesKt.coerceAtLeast(h, 1f),
                navigation ? 0xCF1C1E22 : 0xC234353B, navigation ? 0xD20D0E11 : 0xBB121316, Shader.TileMode.CLAMP);
    }

    @Override public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View source = canvasView;
        if (source == null) return;
        float sw = source.getWidth(), sh = source.getHeight();
        // Nothing is painted until the surface view is found and laid out.
        if (sw <= 0f || sh <= 0f) return;
        // Map the wallpaper onto the surface view's area, offset into this panel's coordinates
        source.getLocationInWindow(canvasPosition);
        getLocationInWindow(ownPosition);
        // Cover-scales the wallpaper to the surface with 3.5% extra: a 1080x2340 surface and a
        // 100x200 bitmap give max(10.8, 11.7) times 1.035, about 12.11.
        float scale = Math.max(sw / wallpaper.getWidth(), sh / wallpaper.getHeight()) * 1.035f;
        matrix.setScale(scale, scale);
        // Centres the scaled image on the surface, then shifts by the surface's window position
        // minus this panel's, so each panel shows the part of the wallpaper lying behind it.
        matrix.postTranslate((sw - wallpaper.getWidth() * scale) / 2f + canvasPosition[0] - ownPosition[0],
                (sh - wallpaper.getHeight() * scale) / 2f + canvasPosition[1] - ownPosition[1]);
        refraction.setLocalMatrix(matrix);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setShader(refraction);
        // Wallpaper fill first, then the tint over it, then the border; the shader is cleared
        // before the stroke so the border is plain colour.
        canvas.drawRoundRect(bounds, radius, radius, paint);
        paint.setShader(tint);
        canvas.drawRoundRect(bounds, radius, radius, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(0x28FFFFFF);
        canvas.drawRoundRect(bounds, radius, radius, paint);
    }
}
