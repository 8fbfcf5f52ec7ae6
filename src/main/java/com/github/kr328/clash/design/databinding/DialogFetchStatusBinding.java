package com.github.kr328.clash.design.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.google.android.material.progressindicator.LinearProgressIndicator;

public abstract class DialogFetchStatusBinding extends BoundBinding {
    public final LinearProgressIndicator progressIndicator;
    public final TextView text;

    protected DialogFetchStatusBinding(DataBindingComponent bindingComponent, View root, LinearProgressIndicator progressIndicator, TextView text) {
        super(bindingComponent, root, 0);
        this.progressIndicator = progressIndicator;
        this.text = text;
    }
}
