package com.github.kr328.clash.design.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.github.kr328.clash.design.databinding.ComponentActionLabelBinding;
import com.github.kr328.clash.design.util.AppKt;
import com.kk.beauty.R;

/** A clickable settings row (component_action_label): icon, text and an optional subtext. */
public final class ActionLabel extends FrameLayout {
    public final ComponentActionLabelBinding binding;

    public ActionLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        binding = ComponentActionLabelBinding.inflate(LayoutInflater.from(context), this, true);
        setClickable(true);
        setFocusable(true);
        setBackground(context.getDrawable(AppKt.resolveThemedResourceId(context, android.R.attr.selectableItemBackground)));
        TypedArray typed = context.obtainStyledAttributes(attrs, R.styleable.ActionLabel);
        try {
            binding.iconView.setBackground(typed.getDrawable(R.styleable.ActionLabel_icon));
            binding.textView.setText(typed.getString(R.styleable.ActionLabel_text));
            String subtext = typed.getString(R.styleable.ActionLabel_subtext);
            binding.subtextView.setText(subtext);
            binding.subtextView.setVisibility(subtext == null ? GONE : VISIBLE);
        } finally {
            typed.recycle();
        }
    }
}
