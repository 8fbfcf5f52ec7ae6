package com.github.kr328.clash.design.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public abstract class DialogTextFieldBinding extends BoundBinding {
    public final TextInputEditText textField;
    public final TextInputLayout textLayout;

    protected DialogTextFieldBinding(DataBindingComponent bindingComponent, View root, TextInputEditText textField, TextInputLayout textLayout) {
        super(bindingComponent, root, 0);
        this.textField = textField;
        this.textLayout = textLayout;
    }
}
