/*
 * Binds a dialog with a key field, a value field and no bound variables. invalidateAll only sets a
 * pending bit that executeBindings clears, and field changes are never observed.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.BaseObservable;
import androidx.databinding.DataBindingComponent;

import com.google.android.material.textfield.TextInputEditText;
import com.kk.beauty.R;

public final class DialogEditableMapTextFieldBindingImpl extends DialogEditableMapTextFieldBinding {

    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public long mDirtyFlags;

    static {
        // The key and value fields take slots 1 and 2 of a mapped bindings array.
        sViewsWithIds.put(R.id.key_view, 1);
        sViewsWithIds.put(R.id.value_view, 2);
    }

    public DialogEditableMapTextFieldBindingImpl(DataBindingComponent bindingComponent, View view,
            TextInputEditText keyView, TextInputEditText valueView) {
        super(bindingComponent, view, keyView, valueView);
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
            // Bit 1 is the only flag, and it makes hasPendingBindings true until the next pass.
            this.mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId, BaseObservable object) {
        return false;
    }

    @Override
    public final void executeBindings() {
        synchronized (this) {
            // There are no expressions to evaluate, so the pass consists only of clearing the
            // mask.
            this.mDirtyFlags = 0;
        }
    }
}
