/*
 * Binds a shared settings frame to a Surface and turns its insets into padding. The frame is an
 * activity bar above a scrollable content container inside a coordinator root. This binding holds
 * the surface itself: setSurface registers it as observed field 0, marks it dirty and requests a
 * rebind, and later changes to it arrive through onFieldChange. executeBindings snapshots and
 * clears the dirty mask under the lock and recomputes all padding whenever any of its three bits
 * is set.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.BaseObservable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.github.kr328.clash.design.ui.Insets;
import com.github.kr328.clash.design.ui.Surface;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.github.kr328.clash.design.view.ObservableScrollView;
import com.kk.beauty.R;

public final class DesignSettingsCommonBindingImpl extends DesignSettingsCommonBinding {

    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public long mDirtyFlags;
    public final CoordinatorLayout mboundView0;

    static {
        // Puts scroll_root in slot 3 of the four-slot bindings array that the constructor reads.
        sViewsWithIds.put(R.id.scroll_root, 3);
    }

    public DesignSettingsCommonBindingImpl(View view) {
        this(view, ViewDataBinding.mapBindings(null, view, 4, null, sViewsWithIds));
    }

    private DesignSettingsCommonBindingImpl(View view, Object[] bindings) {
        // Slots 2, 1 and 3 are the activity bar, the content frame and the scroll view. Slot 0 is
        // the root, kept as mboundView0.
        super(null, view, (ActivityBarLayout) bindings[2], (FrameLayout) bindings[1], (ObservableScrollView) bindings[3]);
        this.mDirtyFlags = -1;
        this.activityBarLayout.setTag(null);
        this.content.setTag(null);
        this.mboundView0 = (CoordinatorLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(view);
        invalidateAll();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            // Bit 4 lies inside mask 7, so a full invalidation recomputes all padding even when
            // the surface has not changed.
            this.mDirtyFlags = 4;
        }
        requestRebind();
    }

    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId, BaseObservable object) {
        if (localFieldId != 0) {
            return false;
        }
        Surface surface = (Surface) object;
        // Field id 0 sets bit 1 and field id 9 sets bit 2. Other surface fields do not trigger a
        // rebind.
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 1;
            }
            return true;
        } else if (fieldId != 9) {
            return false;
        } else {
            synchronized (this) {
                this.mDirtyFlags |= 2;
            }
            return true;
        }
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags;
        float top;
        int topInset = 0;
        int bottom;
        int end;
        int start;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        // Read outside the lock. setSurface always raises a dirty bit after storing, so a newer
        // surface is picked up by a later pass.
        Surface surface = this.mSurface;
        long changed = 7 & dirtyFlags;
        if (changed != 0) {
            Insets insets = surface != null ? surface.insets : null;
            if (insets != null) {
                start = insets.start;
                end = insets.end;
                topInset = insets.top;
                bottom = insets.bottom;
            } else {
                end = 0;
                start = 0;
                bottom = 0;
                topInset = 0;
            }
            // With null insets the content's top padding is toolbar_height alone. With a top inset
            // of 30 and a toolbar_height of 48 px it is 78.0.
            top = ((float) topInset) + this.content.getResources().getDimension(R.dimen.toolbar_height);
        } else {
            top = 0.0f;
            start = 0;
            end = 0;
            bottom = 0;
        }
        if (changed != 0) {
            ViewBindingAdapter.setPaddingTop(this.activityBarLayout, topInset);
            ViewBindingAdapter.setPaddingTop(this.content, top);
            ViewBindingAdapter.setPaddingBottom(this.content, bottom);
            ViewBindingAdapter.setPaddingStart(this.mboundView0, start);
            ViewBindingAdapter.setPaddingEnd(this.mboundView0, end);
        }
    }

    @Override
    public final void setSurface(Surface surface) {
        // Registering first makes the new surface's own changes observed and stops observation of
        // the one it replaces.
        updateRegistration(0, surface);
        this.mSurface = surface;
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        // Notifies this binding's observers under property id 22 before scheduling the rebind.
        notifyPropertyChanged(22);
        requestRebind();
    }
}
