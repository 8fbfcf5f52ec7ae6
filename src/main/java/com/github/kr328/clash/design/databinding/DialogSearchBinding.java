package com.github.kr328.clash.design.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.databinding.DataBindingComponent;

import com.github.kr328.clash.design.ui.Surface;
import com.github.kr328.clash.design.view.AppRecyclerView;

public abstract class DialogSearchBinding extends BoundBinding {
    public Surface mSurface;
    public final ImageView closeView;
    public final AppCompatEditText keywordView;
    public final AppRecyclerView mainList;

    protected DialogSearchBinding(DataBindingComponent bindingComponent, View root, ImageView closeView, AppCompatEditText keywordView, AppRecyclerView mainList) {
        super(bindingComponent, root, 1);
        this.closeView = closeView;
        this.keywordView = keywordView;
        this.mainList = mainList;
    }
}
