/*
 * Binds a preference-list dialog whose root CoordinatorLayout is padded by the system-bar insets
 * of an observable Surface. The constructor maps the root and six child views, then calls
 * invalidateAll so the first binding pass runs. When the Surface reports a change through
 * onFieldChange, onChangeSurface sets a dirty bit. executeBindings later copies the four inset
 * values into the root's start, top, end and bottom padding. Every read and write of mDirtyFlags
 * happens under the instance lock.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.BaseObservable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ViewBindingAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.github.kr328.clash.design.ui.Insets;
import com.github.kr328.clash.design.ui.Surface;
import com.kk.beauty.R;

public final class DialogPreferenceListBindingImpl extends DialogPreferenceListBinding  {

    /**
     * View ID to slot index for mapBindings; slot 0 is the root, so the casts in the private
     * constructor must match indexes 1 to 6.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.title_view, 1);
        sViewsWithIds.put(R.id.new_view, 2);
        sViewsWithIds.put(R.id.main_list, 3);
        sViewsWithIds.put(R.id.reset_view, 4);
        sViewsWithIds.put(R.id.cancel_view, 5);
        sViewsWithIds.put(R.id.ok_view, 6);
    }

    public final CoordinatorLayout mboundView0;

    /**
     * Bit 0x1 marks a change for Surface field id 0, 0x2 for field id 9, and 0x4 a full
     * invalidation; the starting value -1 is replaced when the constructor calls invalidateAll.
     */
    public long mDirtyFlags = -1L;

    public DialogPreferenceListBindingImpl(View root) {
        // Seven slots: the root at index 0 plus the six mapped children.
        this(root, ViewDataBinding.mapBindings(null, root, 7, null, sViewsWithIds));
    }

    private DialogPreferenceListBindingImpl(View root, Object[] bindings) {
        super(null, root, (Button) bindings[5], (RecyclerView) bindings[3], (ImageView) bindings[2], (Button) bindings[6],
                (Button) bindings[4], (TextView) bindings[1]);
        this.mboundView0 = (CoordinatorLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Forces a first pass so the padding is applied even if the Surface never reports a
        // change.
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshotting and clearing under the lock means a change that arrives during this
            // pass sets fresh bits for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Reading mSurface once keeps all four insets in this pass from the same Surface.
        com.github.kr328.clash.design.ui.Surface surfaceModel = mSurface;
        Insets insetsBars = null;
        int startBars = 0;
        int endBars = 0;
        int bottomBars = 0;
        int topBars = 0;

        if ((dirtyFlags & 0x7L) != 0) {



                if (surfaceModel != null) {
                    // read surfaceModel.insets
                    insetsBars = surfaceModel.insets;
                }


                // With no Surface or no insets, all four values stay 0, so the root ends up with
                // no padding.
                if (insetsBars != null) {
                    // read insets.start
                    startBars = insetsBars.start;
                    // read insets.top
                    topBars = insetsBars.top;
                    // read insets.end
                    endBars = insetsBars.end;
                    // read insets.bottom
                    bottomBars = insetsBars.bottom;
                }
        }
        // Any of the three bits rewrites all four paddings; for example, insets start 0, top 24,
        // end 0, bottom 48 give the root padding of 0, 24, 0 and 48.
        if ((dirtyFlags & 0x7L) != 0) {
            androidx.databinding.adapters.ViewBindingAdapter.setPaddingStart(this.mboundView0, startBars);
            androidx.databinding.adapters.ViewBindingAdapter.setPaddingTop(this.mboundView0, topBars);
            androidx.databinding.adapters.ViewBindingAdapter.setPaddingEnd(this.mboundView0, endBars);
            androidx.databinding.adapters.ViewBindingAdapter.setPaddingBottom(this.mboundView0, bottomBars);
        }
    }

    @Override
    public boolean onFieldChange(int localFieldId, int fieldId, BaseObservable observable) {
        // only the surface (local field 0) is observed
        if (localFieldId != 0) {
            return false;
        }
        return onChangeSurface((com.github.kr328.clash.design.ui.Surface) observable, fieldId);
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, since bit 0x4 alone already falls inside the 0x7 mask
                // that executeBindings tests.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    /**
     * Returns true only for field ids 0 and 9, each recorded as its own bit; any other id leaves
     * the flags unchanged and returns false.
     */
    private boolean onChangeSurface(com.github.kr328.clash.design.ui.Surface surface, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 9) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

}
