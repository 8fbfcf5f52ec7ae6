/*
 * Holds the icon, title and summary views of a clickable preference row and keeps one dirty bit
 * without binding values into them. invalidateAll sets the bit and requests a rebind,
 * executeBindings clears it under the lock, and onFieldChange always returns false because nothing
 * is observed.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.BaseObservable;
import androidx.databinding.DataBindingComponent;

import com.kk.beauty.R;

public final class PreferenceClickableBindingImpl extends PreferenceClickableBinding  {

    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.icon_view, 1);
        sViewsWithIds.put(R.id.title_view, 2);
        sViewsWithIds.put(R.id.summary_view, 3);
    }

    /**
     * Stays 0 after construction because the constructor skips invalidateAll, so
     * hasPendingBindings starts out false.
     */
    public long mDirtyFlags;

    public PreferenceClickableBindingImpl(DataBindingComponent bindingComponent, View root, View iconView, TextView titleView,
            TextView summaryView) {
        super(bindingComponent, root, iconView, titleView, summaryView);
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
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    @Override
    public boolean onFieldChange(int localFieldId, int fieldId, BaseObservable observable) {
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

}
