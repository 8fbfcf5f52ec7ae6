/*
 * Sets the start padding of a preference category header's TextView from two dimension resources.
 * The constructor passes 0 to the base and does not call invalidateAll, so nothing is pending
 * until invalidateAll sets bit 0x1 and requests a rebind. executeBindings then reads the header
 * component size and the header margin from the view's resources. It applies the size plus twice
 * the margin as start padding. No observable is watched, so onFieldChange never marks anything
 * dirty.
 */
package com.github.kr328.clash.design.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.BaseObservable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.kk.beauty.R;

public final class PreferenceCategoryBindingImpl extends BoundBinding  {

    /**
     * The header label whose start padding executeBindings sets.
     */
    public final TextView textView;

    public long mDirtyFlags;

    public PreferenceCategoryBindingImpl(DataBindingComponent bindingComponent, View root, TextView textView) {
        super(bindingComponent, root, 0
        );
        this.textView = textView;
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
            mDirtyFlags = 0;
        }
        android.widget.TextView textViewTextView = null;
        float textViewTextViewPaddingStartDim = 0;
        float textViewTextViewPaddingStartFloat = 0;

        if ((dirtyFlags & 0x1L) != 0) {




                // Resources are read only on a dirty pass, so new dimension values take effect
                // only after invalidateAll.
                textViewTextView = textView;
                // read view.resources
                android.content.res.Resources textViewResources = textViewTextView.getResources();
                // read view.resources.getDimension(R.dimen.item_header_component_size)
                textViewTextViewPaddingStartDim = textViewResources.getDimension(R.dimen.item_header_component_size);
                // read view.resources.getDimension(R.dimen.item_header_margin)
                textViewTextViewPaddingStartFloat = textViewResources.getDimension(R.dimen.item_header_margin);
        }
        // getDimension returns pixels, so a component size of 24 px and a margin of 16 px give 24
        // + 16 * 2 = 56 px of start padding.
        if ((dirtyFlags & 0x1L) != 0) {
            // start padding: header component size plus a margin on each side
            androidx.databinding.adapters.ViewBindingAdapter.setPaddingStart(this.textView, ((float) (textViewTextViewPaddingStartDim)) + (((float) (textViewTextViewPaddingStartFloat)) * ((float) (2.0f))));
        }
    }

    @Override
    public boolean onFieldChange(int localFieldId, int fieldId, BaseObservable observable) {
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x1 is the only bit that executeBindings tests, so this is the one path that
                // reapplies the padding.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

}
