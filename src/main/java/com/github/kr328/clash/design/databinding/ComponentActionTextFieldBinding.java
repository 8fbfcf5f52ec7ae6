package com.github.kr328.clash.design.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

public abstract class ComponentActionTextFieldBinding extends BoundBinding {
    public final FrameLayout actionView;
    public final View iconView;
    public final TextView textView;
    public final TextView titleView;

    protected ComponentActionTextFieldBinding(DataBindingComponent bindingComponent, View root, FrameLayout actionView, View iconView, TextView textView, TextView titleView) {
        super(bindingComponent, root, 0);
        this.actionView = actionView;
        this.iconView = iconView;
        this.textView = textView;
        this.titleView = titleView;
    }
}
