package com.github.kr328.clash.design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.kk.beauty.R;

public abstract class PreferenceClickableBinding extends BoundBinding {
    public final View iconView;
    public final TextView titleView;
    public final TextView summaryView;

    protected PreferenceClickableBinding(DataBindingComponent bindingComponent, View root, View iconView, TextView titleView, TextView summaryView) {
        super(bindingComponent, root, 0);
        this.iconView = iconView;
        this.titleView = titleView;
        this.summaryView = summaryView;
    }

    public static PreferenceClickableBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = attach(inflater.inflate(R.layout.preference_clickable, parent, false), parent, attachToParent);
        Object[] views = map(root, 4, PreferenceClickableBindingImpl.sViewsWithIds);
        return new PreferenceClickableBindingImpl(null, root, (View) views[1], (TextView) views[2], (TextView) views[3]);
    }
}
