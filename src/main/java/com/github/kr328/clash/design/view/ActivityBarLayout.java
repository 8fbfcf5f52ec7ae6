package com.github.kr328.clash.design.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The top bar of a screen (title, actions); padded under the status bar by its binding. */
public class ActivityBarLayout extends FrameLayout {
    public ActivityBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
