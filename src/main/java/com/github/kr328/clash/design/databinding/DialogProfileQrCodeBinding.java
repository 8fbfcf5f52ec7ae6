package com.github.kr328.clash.design.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;

public abstract class DialogProfileQrCodeBinding extends BoundBinding {
    public final ImageView qrCode;

    protected DialogProfileQrCodeBinding(DataBindingComponent bindingComponent, View root, ImageView qrCode) {
        super(bindingComponent, root, 0);
        this.qrCode = qrCode;
    }
}
