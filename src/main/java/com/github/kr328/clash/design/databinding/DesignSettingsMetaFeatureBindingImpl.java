/*
 * Binds the meta feature settings layout to a MetaFeatureSettingsDesign. The design's surface
 * insets pad the activity bar, the content frame and the root, and a clear image sends a
 * ResetOverride request. Dirty bits 1 and 4 come from observed surface field changes, and bit 8
 * comes from invalidateAll. executeBindings takes and clears these bits under the lock, redoes the
 * padding when any of the four low bits is set, and attaches the click listener only on bit 8.
 * Each padding pass registers the current surface again as observed field 0.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.BaseObservable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.github.kr328.clash.design.Design;
import com.github.kr328.clash.design.MetaFeatureSettingsDesign;
import com.github.kr328.clash.design.generated.callback.OnClickListener;
import com.github.kr328.clash.design.ui.Insets;
import com.github.kr328.clash.design.ui.Surface;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.github.kr328.clash.design.view.ObservableScrollView;
import com.kk.beauty.R;

public final class DesignSettingsMetaFeatureBindingImpl extends DesignSettingsMetaFeatureBinding implements OnClickListener.Listener {

    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public long mDirtyFlags;
    public final CoordinatorLayout mboundView0;
    public final OnClickListener mCallback13;

    static {
        // scroll_root is found by its id and placed in slot 5 of the six-slot bindings array.
        sViewsWithIds.put(R.id.scroll_root, 5);
    }

    public DesignSettingsMetaFeatureBindingImpl(View view) {
        this(view, ViewDataBinding.mapBindings(null, view, 6, null, sViewsWithIds));
    }

    private DesignSettingsMetaFeatureBindingImpl(View view, Object[] bindings) {
        // Slots 2, 4, 1 and 5 go to the base class as the activity bar, the clear image, the
        // content frame and the scroll view.
        super(null, view, (ActivityBarLayout) bindings[2], (ImageView) bindings[4], (FrameLayout) bindings[1], (ObservableScrollView) bindings[5]);
        this.mDirtyFlags = -1;
        this.activityBarLayout.setTag(null);
        this.clearView.setTag(null);
        this.content.setTag(null);
        this.mboundView0 = (CoordinatorLayout) bindings[0];
        this.mboundView0.setTag(null);
        ((RelativeLayout) bindings[3]).setTag(null);
        setRootTag(view);
        // Source id 1 is the only one in this binding, and _internalCallbackOnClick does not check
        // it.
        this.mCallback13 = new OnClickListener(this, 1);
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
            // Setting bit 8 alone still triggers a padding pass, because mask 15 includes it.
            this.mDirtyFlags = 8;
        }
        requestRebind();
    }

    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId, BaseObservable object) {
        if (localFieldId != 0) {
            return false;
        }
        Surface surface = (Surface) object;
        // Field id 0 marks bit 1 and field id 9 marks bit 4. Other fields are ignored.
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 1;
            }
            return true;
        } else if (fieldId != 9) {
            return false;
        } else {
            synchronized (this) {
                this.mDirtyFlags |= 4;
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
        // Clearing while the lock is held keeps flags raised by a concurrent onFieldChange for the
        // next pass.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        long changed = 15 & dirtyFlags;
        if (changed != 0) {
            Design<?> design = this.mSelf;
            Surface surface = (design != null ? design.surface : null);
            // Observing whatever surface the design has now lets later inset changes reach
            // onFieldChange.
            updateRegistration(0, surface);
            Insets insets = (surface != null ? surface.insets : null);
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
            // For example, a top inset of 24 plus a toolbar_height of 56 px gives the content a
            // top padding of 80.0. A null surface gives toolbar_height alone.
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
        // The listener is attached only on a full invalidation, because the callback object stays
        // the same.
        if ((8 & dirtyFlags) != 0) {
            this.clearView.setOnClickListener(this.mCallback13);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId) {
        // When mSelf is null the click does nothing.
        MetaFeatureSettingsDesign design = this.mSelf;
        if (design != null) {
            design.request(MetaFeatureSettingsDesign.Request.ResetOverride);
        }
    }
}
