/*
 * Binding for the app crash screen that turns the insets of the bound design's surface into
 * padding on three views. executeBindings reads mSelf.surface, registers it as observed field 0,
 * and pads the activity bar top, the root's start and end, and the scroll view's top and bottom.
 * Changes on that surface come back through onFieldChange to onChangeSurface, which sets dirty
 * bits for the next pass. The constructor maps the four views, clears their tags and calls
 * invalidateAll so the first pass applies the padding.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.BaseObservable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.github.kr328.clash.design.Design;
import com.github.kr328.clash.design.ui.Insets;
import com.github.kr328.clash.design.ui.Surface;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.github.kr328.clash.design.view.ObservableScrollView;
import com.kk.beauty.R;

public final class DesignAppCrashedBindingImpl extends DesignAppCrashedBinding {
    public static final SparseIntArray sViewsWithIds;
    public long mDirtyFlags;
    public final CoordinatorLayout mboundView0;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.logs_view, 3);
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        Design self = this.mSelf;
        int insetsTop = 0;
        // Mask 15 covers bits 1, 2, 4 and 8; a surface change (1 or 4) or invalidateAll (8) makes
        // it non-zero.
        long trackedFlags = dirtyFlags & 15;
        int insetsBottom;
        int insetsStart;
        int insetsEnd;
        float scrollPaddingTop;
        if (trackedFlags != 0) {
            Surface surface = self != null ? self.surface : null;
            // Registering the surface as local field 0 on each pass routes later changes on it to
            // onFieldChange with localFieldId 0.
            updateRegistration(0, surface);
            Insets insets = null;
            if (surface != null) {
                insets = surface.insets;
            }
            if (insets != null) {
                insetsEnd = insets.end;
                insetsBottom = insets.bottom;
                insetsStart = insets.start;
                insetsTop = insets.top;
            } else {
                insetsEnd = 0;
                insetsBottom = 0;
                insetsStart = 0;
            }
            // the scroll content sits below the toolbar and the top inset
            scrollPaddingTop = this.scrollRoot.getResources().getDimension(R.dimen.toolbar_height) + ((float) insetsTop);
        } else {
            // These defaults only satisfy definite assignment, since the second block runs under
            // the same mask test, which is false here.
            scrollPaddingTop = 0.0f;
            insetsEnd = 0;
            insetsBottom = 0;
            insetsStart = 0;
        }
        if (trackedFlags != 0) {
            // The bar gets only the top inset, while the scroll view gets toolbar height plus that
            // inset, e.g. 168px + 72px = 240px.
            ViewBindingAdapter.setPaddingTop(this.activityBarLayout, insetsTop);
            ViewBindingAdapter.setPaddingStart(this.mboundView0, insetsStart);
            ViewBindingAdapter.setPaddingEnd(this.mboundView0, insetsEnd);
            ViewBindingAdapter.setPaddingTop(this.scrollRoot, scrollPaddingTop);
            ViewBindingAdapter.setPaddingBottom(this.scrollRoot, insetsBottom);
        }
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags == 0) {
                return false;
            }
            return true;
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 8;
        }
        requestRebind();
    }

    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId, BaseObservable observable) {
        if (localFieldId != 0) {
            return false;
        }
        // Only field 0, the surface registered in executeBindings, is handled; true tells the
        // caller a rebind is needed.
        return onChangeSurface((Surface) observable, fieldId);
    }

    private boolean onChangeSurface(Surface surface, int fieldId) {
        // fieldId 0 sets bit 1 and fieldId 9 sets bit 4; any other field id on the surface is
        // ignored.
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 1;
            }
            return true;
        } else if (fieldId == 9) {
            synchronized (this) {
                this.mDirtyFlags |= 4;
            }
            return true;
        } else {
            return false;
        }
    }

    public DesignAppCrashedBindingImpl(View root) {
        // Maps the four views first, then delegates so one array can feed several arguments of the
        // super call.
        this(root, ViewDataBinding.mapBindings(null, root, 4, null, sViewsWithIds));
    }

    private DesignAppCrashedBindingImpl(View root, Object[] bindings) {
        super(root, (TextView) bindings[3], null, (ActivityBarLayout) bindings[2], (ObservableScrollView) bindings[1]);
        this.mDirtyFlags = -1;

        this.activityBarLayout.setTag(null);
        this.mboundView0 = (CoordinatorLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.scrollRoot.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
}
