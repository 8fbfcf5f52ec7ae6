/*
 * Invalidates its panel on each view-tree scroll change while the panel is shown, so the wallpaper
 * offset is recomputed at the new position.
 */
package com.github.kr328.clash.design.view;

import android.view.ViewTreeObserver;

public final class HomeGlassPanelScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    public final HomeGlassPanel panel;

    public HomeGlassPanelScrollListener(HomeGlassPanel panel) {
        this.panel = panel;
    }

    @Override public final void onScrollChanged() {
        if (panel.isShown()) panel.invalidate();
    }
}
