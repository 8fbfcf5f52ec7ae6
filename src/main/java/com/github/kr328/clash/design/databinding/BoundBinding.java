package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.BaseObservable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Common base of the hand-written binding bases (there is no binding compiler here): hands the
 * runtime's field-change callback to the typed form that each *BindingImpl overrides, and takes no
 * variables through setVariable (the designs set them with setSelf / setSurface).
 */
public abstract class BoundBinding extends ViewDataBinding {
    protected BoundBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
        // the runtime finds the binding of a re-attached root through this tag
        setRootTag(root);
    }

    public abstract boolean onFieldChange(int localFieldId, int fieldId, BaseObservable observable);

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return onFieldChange(localFieldId, fieldId, (BaseObservable) object);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    /** Builds the bindings array of a layout whose views carry the binding_N / layout tags. */
    protected static Object[] map(View root, int count, SparseIntArray viewsWithIds) {
        return mapBindings(null, root, count, null, viewsWithIds);
    }

    /** Attaches a freshly inflated layout root to parent when asked, and returns the root. */
    protected static View attach(View root, ViewGroup parent, boolean attachToParent) {
        if (attachToParent) parent.addView(root);
        return root;
    }
}
