package com.github.kr328.clash.design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingComponent;

import com.github.kr328.clash.design.ui.Surface;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.github.kr328.clash.design.view.ObservableScrollView;
import com.kk.beauty.R;

public abstract class DesignSettingsCommonBinding extends BoundBinding {
    public Surface mSurface;
    public final ActivityBarLayout activityBarLayout;
    public final FrameLayout content;
    public final ObservableScrollView scrollRoot;

    protected DesignSettingsCommonBinding(DataBindingComponent bindingComponent, View root, ActivityBarLayout activityBarLayout, FrameLayout content, ObservableScrollView scrollRoot) {
        super(bindingComponent, root, 1);
        this.activityBarLayout = activityBarLayout;
        this.content = content;
        this.scrollRoot = scrollRoot;
    }

    public static DesignSettingsCommonBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new DesignSettingsCommonBindingImpl(attach(inflater.inflate(R.layout.design_settings_common, parent, false), parent, attachToParent));
    }

    public abstract void setSurface(Surface surface);
}
