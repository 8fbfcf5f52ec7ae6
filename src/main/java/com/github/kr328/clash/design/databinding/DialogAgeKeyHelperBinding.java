package com.github.kr328.clash.design.databinding;

import android.view.View;
import android.widget.Button;

import androidx.databinding.DataBindingComponent;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public abstract class DialogAgeKeyHelperBinding extends BoundBinding {
    public final Button copyPublicKeyView;
    public final Button copySecretKeyView;
    public final Button generateView;
    public final TextInputLayout publicKeyLayout;
    public final TextInputEditText publicKeyView;
    public final TextInputLayout secretKeyLayout;
    public final TextInputEditText secretKeyView;
    public final Button toPublicKeyView;

    protected DialogAgeKeyHelperBinding(DataBindingComponent bindingComponent, View root, Button copyPublicKeyView, Button copySecretKeyView, Button generateView, TextInputLayout publicKeyLayout, TextInputEditText publicKeyView, TextInputLayout secretKeyLayout, TextInputEditText secretKeyView, Button toPublicKeyView) {
        super(bindingComponent, root, 0);
        this.copyPublicKeyView = copyPublicKeyView;
        this.copySecretKeyView = copySecretKeyView;
        this.generateView = generateView;
        this.publicKeyLayout = publicKeyLayout;
        this.publicKeyView = publicKeyView;
        this.secretKeyLayout = secretKeyLayout;
        this.secretKeyView = secretKeyView;
        this.toPublicKeyView = toPublicKeyView;
    }
}
