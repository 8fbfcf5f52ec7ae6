/*
 * Binding for a label layout with an icon, a text and a subtext view that binds no data, so its
 * only state is one dirty bit. invalidateAll sets the bit and requests a rebind, executeBindings
 * clears it, and hasPendingBindings reports whether it is set in between.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.BaseObservable;
import androidx.databinding.DataBindingComponent;

import com.kk.beauty.R;

public final class ComponentActionLabelBindingImpl extends ComponentActionLabelBinding {
    /**
     * Pairs each child view id with an index: icon_view 1, text_view 2, subtext_view 3.
     */
    public static final SparseIntArray sViewsWithIds;
    public long mDirtyFlags;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.icon_view, 1);
        sViewsWithIds.put(R.id.text_view, 2);
        sViewsWithIds.put(R.id.subtext_view, 3);
    }

    @Override
    public final void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0;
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
            this.mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId, BaseObservable observable) {
        return false;
    }

    public ComponentActionLabelBindingImpl(DataBindingComponent bindingComponent, View root, View icon, TextView subtext, TextView text) {
        super(bindingComponent, root, icon, subtext, text);
    }
}
