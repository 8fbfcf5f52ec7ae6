package com.github.kr328.clash.design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingComponent;

import com.github.kr328.clash.design.SettingsDesign;
import com.github.kr328.clash.design.view.ActionLabel;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.github.kr328.clash.design.view.ObservableScrollView;
import com.kk.beauty.R;

public abstract class DesignSettingsBinding extends BoundBinding {
    public SettingsDesign mSelf;
    public final ActivityBarLayout activityBarLayout;
    public final ActionLabel battleRecordingSettings;
    public final ObservableScrollView scrollRoot;

    protected DesignSettingsBinding(DataBindingComponent bindingComponent, View root, ActivityBarLayout activityBarLayout, ActionLabel battleRecordingSettings, ObservableScrollView scrollRoot) {
        super(bindingComponent, root, 1);
        this.activityBarLayout = activityBarLayout;
        this.battleRecordingSettings = battleRecordingSettings;
        this.scrollRoot = scrollRoot;
    }

    public static DesignSettingsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new DesignSettingsBindingImpl(attach(inflater.inflate(R.layout.design_settings, parent, false), parent, attachToParent));
    }

    public void setSelf(SettingsDesign self) {
        mSelf = self;
        invalidateAll();
    }
}
