/*
 * Binds the override settings layout to an OverrideSettingsDesign, with the same flow as the meta
 * feature screen. The surface insets set the padding on the activity bar, the content and the
 * root, and a click on the clear image sends ResetOverride. Surface field changes set dirty bits 1
 * or 4, and invalidateAll sets bit 8. executeBindings clears the mask under the lock, recomputes
 * padding for any of the four low bits and attaches the listener only for bit 8. Because each
 * padding pass registers the surface as observed field 0, later changes to it come back through
 * onFieldChange.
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
import com.github.kr328.clash.design.OverrideSettingsDesign;
import com.github.kr328.clash.design.generated.callback.OnClickListener;
import com.github.kr328.clash.design.ui.Insets;
import com.github.kr328.clash.design.ui.Surface;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.github.kr328.clash.design.view.ObservableScrollView;
import com.kk.beauty.R;

public final class DesignSettingsOverideBindingImpl extends DesignSettingsOverideBinding implements OnClickListener.Listener {

    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public long mDirtyFlags;
    public final CoordinatorLayout mboundView0;
    public final OnClickListener mCallback33;

    static {
        // Places scroll_root in slot 5 of the six mapped slots.
        sViewsWithIds.put(R.id.scroll_root, 5);
    }

    public DesignSettingsOverideBindingImpl(View view) {
        this(view, ViewDataBinding.mapBindings(null, view, 6, null, sViewsWithIds));
    }

    private DesignSettingsOverideBindingImpl(View view, Object[] bindings) {
        // Slots 2, 4, 1 and 5 become the activity bar, the clear image, the content frame and the
        // scroll view held by the base class.
        super(null, view, (ActivityBarLayout) bindings[2], (ImageView) bindings[4], (FrameLayout) bindings[1], (ObservableScrollView) bindings[5]);
        this.mDirtyFlags = -1;
        this.activityBarLayout.setTag(null);
        this.clearView.setTag(null);
        this.content.setTag(null);
        this.mboundView0 = (CoordinatorLayout) bindings[0];
        this.mboundView0.setTag(null);
        ((RelativeLayout) bindings[3]).setTag(null);
        setRootTag(view);
        // Carries source id 1, although the click handler ignores the id.
        this.mCallback33 = new OnClickListener(this, 1);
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
            // Bit 8 falls inside mask 15, so one invalidation redoes both the padding and the
            // listener.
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
        // Field id 0 raises bit 1 and field id 9 raises bit 4. Any other field returns false and
        // does not rebind.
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
        // Taking and clearing the mask in one locked step keeps a change that arrives during the
        // pass for the next one.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        long changed = 15 & dirtyFlags;
        if (changed != 0) {
            Design<?> design = this.mSelf;
            Surface surface = (design != null ? design.surface : null);
            // Keeps observation pointed at the design's current surface, or at nothing if the
            // design or its surface is null.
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
            // For example, a top inset of 20 plus a toolbar_height of 56 px gives a content top
            // padding of 76.0. Without insets the padding is just toolbar_height.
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
        if ((8 & dirtyFlags) != 0) {
            // Listeners are wired only on bit 8, so surface changes never reattach them.
            this.clearView.setOnClickListener(this.mCallback33);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId) {
        // With no design set, the click sends no request.
        OverrideSettingsDesign design = this.mSelf;
        if (design != null) {
            design.request(OverrideSettingsDesign.Request.ResetOverride);
        }
    }
}
