/*
 * Holds the progress indicator and text views of a fetch-status dialog and tracks whether a rebind
 * is pending, but pushes no values into those views. invalidateAll sets the single dirty bit and
 * requests a rebind, executeBindings only clears it, and hasPendingBindings reports it, all under
 * the same instance lock.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.BaseObservable;
import androidx.databinding.DataBindingComponent;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.kk.beauty.R;

public final class DialogFetchStatusBindingImpl extends DialogFetchStatusBinding  {

    /**
     * Maps the progress indicator and text view IDs to slots 1 and 2, while the public constructor
     * receives both views directly.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.progress_indicator, 1);
        sViewsWithIds.put(R.id.text, 2);
    }

    /**
     * Left at 0 because the constructor does not call invalidateAll, so hasPendingBindings returns
     * false until invalidateAll runs.
     */
    public long mDirtyFlags;

    public DialogFetchStatusBindingImpl(DataBindingComponent bindingComponent, View root, LinearProgressIndicator progressIndicator,
            TextView text) {
        super(bindingComponent, root, progressIndicator, text);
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
