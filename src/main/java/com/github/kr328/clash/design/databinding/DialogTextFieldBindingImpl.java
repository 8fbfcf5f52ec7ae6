/*
 * Holds the text input layout and its edit field for a text-entry dialog and keeps a single dirty
 * bit, but binds no values into either view. invalidateAll sets the bit to 0x1 and requests a
 * rebind; executeBindings only resets it to 0 under the lock, and hasPendingBindings reports
 * whether it is nonzero.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.BaseObservable;
import androidx.databinding.DataBindingComponent;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.kk.beauty.R;

public final class DialogTextFieldBindingImpl extends DialogTextFieldBinding  {

    /**
     * Maps the layout and field IDs to slots 1 and 2, while the public constructor receives both
     * views directly.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.text_layout, 1);
        sViewsWithIds.put(R.id.text_field, 2);
    }

    /**
     * Starts at 0 because the constructor does not call invalidateAll.
     */
    public long mDirtyFlags;

    public DialogTextFieldBindingImpl(DataBindingComponent bindingComponent, View root, TextInputEditText textField,
            TextInputLayout textLayout) {
        super(bindingComponent, root, textField, textLayout);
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
