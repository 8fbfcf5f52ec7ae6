/*
 * A clickable frame that inflates an icon, text and subtext row into itself and forwards its
 * getters and setters to those child views. The constructor reads two attribute sets in turn:
 * Clickable first, where focusable and clickable default to true and a missing background falls
 * back to the theme's selectable item background, then LargeActionLabel's icon, text and subtext.
 */
package com.github.kr328.clash.design.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.github.kr328.clash.design.databinding.ComponentLargeActionLabelBinding;
import com.github.kr328.clash.design.util.AppKt;
import com.kk.beauty.R;

public final class LargeActionLabel extends FrameLayout {
    public final ComponentLargeActionLabelBinding binding;

    public LargeActionLabel(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 0);
        // Attached to this frame straight away, so the binding's views are its children.
        binding = ComponentLargeActionLabelBinding.inflate(LayoutInflater.from(context), this, true);
        TypedArray clickable = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Clickable, 0, 0);
        setFocusable(clickable.getBoolean(R.styleable.Clickable_android_focusable, true));
        setClickable(clickable.getBoolean(R.styleable.Clickable_android_clickable, true));
        Drawable background = clickable.getDrawable(R.styleable.Clickable_android_background);
        if (background == null)
            background = context.getDrawable(AppKt.resolveThemedResourceId(context, android.R.attr.selectableItemBackground));
        setBackground(background);
        clickable.recycle();
        TypedArray typed = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LargeActionLabel, 0, 0);
        try {
            setIcon(typed.getDrawable(R.styleable.LargeActionLabel_icon));
            setText(typed.getString(R.styleable.LargeActionLabel_text));
            setSubtext(typed.getString(R.styleable.LargeActionLabel_subtext));
        } finally {
            typed.recycle();
        }
    }

    public Drawable getIcon() {
        // The icon lives as the icon view's background, not as an image source.
        return binding.iconView.getBackground();
    }

    public void setIcon(Drawable icon) {
        binding.iconView.setBackground(icon);
    }

    public CharSequence getText() {
        return binding.textView.getText();
    }

    public void setText(CharSequence text) {
        binding.textView.setText(text);
    }

    public void setSubtext(CharSequence text) {
        binding.subtextView.setText(text);
        // A null subtext hides its row with GONE; an empty string keeps it visible.
        binding.subtextView.setVisibility(text == null ? GONE : VISIBLE);
    }

    public CharSequence getSubtext() {
        return binding.subtextView.getText();
    }
}
