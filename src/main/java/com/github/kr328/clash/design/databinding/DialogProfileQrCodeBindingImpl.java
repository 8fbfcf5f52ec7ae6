/*
 * Holds the QR code image view of a profile dialog and tracks a single dirty bit without setting
 * anything on that view. invalidateAll sets the bit and requests a rebind, executeBindings clears
 * it, and hasPendingBindings reads it, each under the instance lock.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import androidx.databinding.BaseObservable;
import androidx.databinding.DataBindingComponent;

import com.kk.beauty.R;

public final class DialogProfileQrCodeBindingImpl extends DialogProfileQrCodeBinding  {

    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.qr_code, 1);
    }

    /**
     * Stays 0 after construction, so no binding is pending until invalidateAll is called.
     */
    public long mDirtyFlags;

    public DialogProfileQrCodeBindingImpl(DataBindingComponent bindingComponent, View root, ImageView qrCode) {
        super(bindingComponent, root, qrCode);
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
