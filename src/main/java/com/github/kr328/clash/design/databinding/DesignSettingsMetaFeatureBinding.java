package com.github.kr328.clash.design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;

import com.github.kr328.clash.design.MetaFeatureSettingsDesign;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.github.kr328.clash.design.view.ObservableScrollView;
import com.kk.beauty.R;

public abstract class DesignSettingsMetaFeatureBinding extends BoundBinding {
    public MetaFeatureSettingsDesign mSelf;
    public final ActivityBarLayout activityBarLayout;
    public final ImageView clearView;
    public final FrameLayout content;
    public final ObservableScrollView scrollRoot;

    protected DesignSettingsMetaFeatureBinding(DataBindingComponent bindingComponent, View root, ActivityBarLayout activityBarLayout, ImageView clearView, FrameLayout content, ObservableScrollView scrollRoot) {
        super(bindingComponent, root, 1);
        this.activityBarLayout = activityBarLayout;
        this.clearView = clearView;
        this.content = content;
        this.scrollRoot = scrollRoot;
    }

    public static DesignSettingsMetaFeatureBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new DesignSettingsMetaFeatureBindingImpl(attach(inflater.inflate(R.layout.design_settings_meta_feature, parent, false), parent, attachToParent));
    }

    public void setSelf(MetaFeatureSettingsDesign self) {
        mSelf = self;
        invalidateAll();
    }
}
