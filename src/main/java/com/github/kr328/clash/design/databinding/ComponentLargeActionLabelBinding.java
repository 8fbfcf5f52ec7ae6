package com.github.kr328.clash.design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.kk.beauty.R;

public abstract class ComponentLargeActionLabelBinding extends BoundBinding {
    public final View iconView;
    public final TextView subtextView;
    public final TextView textView;

    protected ComponentLargeActionLabelBinding(DataBindingComponent bindingComponent, View root, View iconView, TextView subtextView, TextView textView) {
        super(bindingComponent, root, 0);
        this.iconView = iconView;
        this.subtextView = subtextView;
        this.textView = textView;
    }

    public static ComponentLargeActionLabelBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = attach(inflater.inflate(R.layout.component_large_action_label, parent, false), parent, attachToParent);
        Object[] views = map(root, 4, ComponentLargeActionLabelBindingImpl.sViewsWithIds);
        return new ComponentLargeActionLabelBindingImpl(null, root, (View) views[1], (TextView) views[3], (TextView) views[2]);
    }
}
