package com.github.kr328.clash.design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.github.kr328.clash.design.Design;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.github.kr328.clash.design.view.ObservableScrollView;
import com.kk.beauty.R;

public abstract class DesignAppCrashedBinding extends BoundBinding {
    public Design<?> mSelf;
    public final TextView logsView;
    public final ActivityBarLayout activityBarLayout;
    public final ObservableScrollView scrollRoot;

    protected DesignAppCrashedBinding(View root, TextView logsView, DataBindingComponent bindingComponent, ActivityBarLayout activityBarLayout, ObservableScrollView scrollRoot) {
        super(bindingComponent, root, 1);
        this.logsView = logsView;
        this.activityBarLayout = activityBarLayout;
        this.scrollRoot = scrollRoot;
    }

    public static DesignAppCrashedBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new DesignAppCrashedBindingImpl(attach(inflater.inflate(R.layout.design_app_crashed, parent, false), parent, attachToParent));
    }

    public void setSelf(Design<?> self) {
        mSelf = self;
        invalidateAll();
    }
}
