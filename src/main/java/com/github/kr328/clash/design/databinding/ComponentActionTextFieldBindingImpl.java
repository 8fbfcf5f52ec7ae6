/*
 * Binding for a text field row with an icon, an action container, a title and a text view that
 * binds no data, so it only tracks one dirty bit. invalidateAll sets the bit and requests a
 * rebind, executeBindings clears it, and hasPendingBindings is true only between the two.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.databinding.BaseObservable;
import androidx.databinding.DataBindingComponent;

import com.kk.beauty.R;

public final class ComponentActionTextFieldBindingImpl extends ComponentActionTextFieldBinding {
    /**
     * Pairs each child view id with an index: icon_view 1, action_view 2, title_view 3, text_view
     * 4.
     */
    public static final SparseIntArray sViewsWithIds;
    public long mDirtyFlags;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.icon_view, 1);
        sViewsWithIds.put(R.id.action_view, 2);
        sViewsWithIds.put(R.id.title_view, 3);
        sViewsWithIds.put(R.id.text_view, 4);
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

    /**
     * Only forwards the views to the parent, in the order action, icon, text, title, which differs
     * from the index order above.
     */
    public ComponentActionTextFieldBindingImpl(DataBindingComponent bindingComponent, View root, FrameLayout actionView, View iconView, TextView textView, TextView titleView) {
        super(bindingComponent, root, actionView, iconView, textView, titleView);
    }
}
