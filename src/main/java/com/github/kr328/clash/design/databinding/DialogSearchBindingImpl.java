/*
 * Binds a search dialog whose root LinearLayout takes its padding from the insets of an observable
 * Surface. The close button, keyword field and result list are handed to the base class. The
 * constructor maps the root and three children, then calls invalidateAll so padding is applied on
 * the first pass. Surface changes enter through onFieldChange and onChangeSurface as dirty bits,
 * and executeBindings consumes those bits and writes the padding.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.databinding.BaseObservable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.github.kr328.clash.design.ui.Insets;
import com.github.kr328.clash.design.ui.Surface;
import com.github.kr328.clash.design.view.AppRecyclerView;
import com.kk.beauty.R;

public final class DialogSearchBindingImpl extends DialogSearchBinding  {

    /**
     * Maps the close, keyword and list view IDs to slots 1 to 3, matching the casts in the private
     * constructor.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.close_view, 1);
        sViewsWithIds.put(R.id.keyword_view, 2);
        sViewsWithIds.put(R.id.main_list, 3);
    }

    public final LinearLayout mboundView0;

    /**
     * Bits: 0x1 for Surface field id 0, 0x2 for field id 9, 0x4 for a full invalidation; the
     * initial -1 is overwritten by invalidateAll in the constructor.
     */
    public long mDirtyFlags = -1L;

    public DialogSearchBindingImpl(View root) {
        // Four slots: the root at index 0 and the three mapped children.
        this(root, ViewDataBinding.mapBindings(null, root, 4, null, sViewsWithIds));
    }

    private DialogSearchBindingImpl(View root, Object[] bindings) {
        super(null, root, (ImageView) bindings[1], (AppCompatEditText) bindings[2], (AppRecyclerView) bindings[3]);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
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
            dirtyFlags = mDirtyFlags;
            // Clearing while the lock is still held means a Surface change during this pass sets
            // new bits and is handled by a later pass.
            mDirtyFlags = 0;
        }
        // A null Surface, or a Surface with null insets, leaves every padding value at 0.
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


                if (insetsBars != null) {
                    // read insets.start
                    startBars = insetsBars.start;
                    // read insets.bottom
                    bottomBars = insetsBars.bottom;
                    // read insets.top
                    topBars = insetsBars.top;
                    // read insets.end
                    endBars = insetsBars.end;
                }
        }
        // Padding is written only when some bit in 0x7 is set; for example, after invalidateAll
        // (0x4) with insets 0, 24, 0, 0, the layout gets top padding 24 and zero on the other
        // sides.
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
            // Other local field ids are ignored and return false, so they schedule no rebind.
            return false;
        }
        return onChangeSurface((com.github.kr328.clash.design.ui.Surface) observable, fieldId);
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    /**
     * Unlike invalidateAll, this ORs bits in, so several changes that arrive before one pass are
     * merged into a single rebind.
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
