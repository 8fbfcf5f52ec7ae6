package com.github.kr328.clash.design.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.github.kr328.clash.design.ui.Surface;

public abstract class DialogPreferenceListBinding extends BoundBinding {
    public Surface mSurface;
    public final Button cancelView;
    public final RecyclerView mainList;
    public final ImageView newView;
    public final Button okView;
    public final Button resetView;
    public final TextView titleView;

    protected DialogPreferenceListBinding(DataBindingComponent bindingComponent, View root, Button cancelView, RecyclerView mainList, ImageView newView, Button okView, Button resetView, TextView titleView) {
        super(bindingComponent, root, 1);
        this.cancelView = cancelView;
        this.mainList = mainList;
        this.newView = newView;
        this.okView = okView;
        this.resetView = resetView;
        this.titleView = titleView;
    }
}
