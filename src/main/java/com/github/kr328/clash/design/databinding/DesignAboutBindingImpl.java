/*
 * Binding for the about screen that sets the text of one TextView to null whenever it is
 * invalidated and leaves the logo view unbound. The constructor resolves the views from the root,
 * clears their tags, and ends with invalidateAll, so the first executeBindings pass runs the text
 * update.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.BaseObservable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.kk.beauty.R;

public final class DesignAboutBindingImpl extends DesignAboutBinding {
    public static final SparseIntArray sViewsWithIds;
    public long mDirtyFlags;
    public final TextView mboundView1;

    static {
        sViewsWithIds = new SparseIntArray();
        // Only the logo is looked up by id; slots 0 and 1 of the bindings array hold the root
        // layout and the text view.
        sViewsWithIds.put(R.id.about_logo, 2);
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        // Mask 3 covers bits 1 and 2; invalidateAll sets 2, so 2 & 3 = 2 and the text is written.
        long trackedFlags = dirtyFlags & 3;
        if (trackedFlags != 0) {
            TextViewBindingAdapter.setText(this.mboundView1, null);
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
            this.mDirtyFlags = 2;
        }
        requestRebind();
    }

    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId, BaseObservable observable) {
        return false;
    }

    public DesignAboutBindingImpl(View root) {
        super(null, root, 0);
        // Starts with every bit set; invalidateAll below replaces this with 2 after the views are
        // assigned.
        this.mDirtyFlags = -1;
        Object[] bindings = ViewDataBinding.mapBindings(null, root, 3, null, sViewsWithIds);
        ((LinearLayout) bindings[0]).setTag(null);
        this.mboundView1 = (TextView) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
}
