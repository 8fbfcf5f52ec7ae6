package com.github.kr328.clash.design.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.google.android.material.textfield.TextInputEditText;

public abstract class DialogEditableMapTextFieldBinding extends BoundBinding {
    public final TextInputEditText keyView;
    public final TextInputEditText valueView;

    protected DialogEditableMapTextFieldBinding(DataBindingComponent bindingComponent, View root, TextInputEditText keyView, TextInputEditText valueView) {
        super(bindingComponent, root, 0);
        this.keyView = keyView;
        this.valueView = valueView;
    }
}
