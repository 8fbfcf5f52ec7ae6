/*
 * Binds a key helper dialog that has no bound variables, so its binding pass has nothing to apply.
 * The constructor receives its eight views ready-made and hands them to the base class. The dirty
 * mask only records that invalidateAll was called, and executeBindings just clears it.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;

import androidx.databinding.BaseObservable;
import androidx.databinding.DataBindingComponent;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.kk.beauty.R;

public final class DialogAgeKeyHelperBindingImpl extends DialogAgeKeyHelperBinding {

    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Starts at 0, so hasPendingBindings reports false until invalidateAll sets bit 1.
     */
    public long mDirtyFlags;

    static {
        // Maps each of the eight view ids to its own slot, 1 to 8, of a mapped bindings array.
        sViewsWithIds.put(R.id.secret_key_layout, 1);
        sViewsWithIds.put(R.id.secret_key_view, 2);
        sViewsWithIds.put(R.id.generate_view, 3);
        sViewsWithIds.put(R.id.copy_secret_key_view, 4);
        sViewsWithIds.put(R.id.public_key_layout, 5);
        sViewsWithIds.put(R.id.public_key_view, 6);
        sViewsWithIds.put(R.id.to_public_key_view, 7);
        sViewsWithIds.put(R.id.copy_public_key_view, 8);
    }

    public DialogAgeKeyHelperBindingImpl(DataBindingComponent bindingComponent, View view, Button copyPublicKeyView,
            Button copySecretKeyView, Button generateView, TextInputLayout publicKeyLayout,
            TextInputEditText publicKeyView, TextInputLayout secretKeyLayout, TextInputEditText secretKeyView,
            Button toPublicKeyView) {
        super(bindingComponent, view, copyPublicKeyView, copySecretKeyView, generateView, publicKeyLayout,
                publicKeyView, secretKeyLayout, secretKeyView, toPublicKeyView);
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
            this.mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId, BaseObservable object) {
        // No observable fields are registered, so no field change can require a rebind.
        return false;
    }

    @Override
    public final void executeBindings() {
        synchronized (this) {
            // There is nothing to bind, so clearing the mask is the whole pass and makes
            // hasPendingBindings false again.
            this.mDirtyFlags = 0;
        }
    }
}
