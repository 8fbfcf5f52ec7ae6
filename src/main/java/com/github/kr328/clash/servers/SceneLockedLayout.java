package com.github.kr328.clash.servers;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SceneLockedLayout extends LinearLayout {
    public final Function0<Boolean> blocked;
    public final Function0<Unit> explain;

    public SceneLockedLayout(Context context, Function0<Boolean> blocked,
            Function0<Unit> explain) {
        super(context);
        this.blocked = blocked;
        this.explain = explain;
        setClickable(true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Boolean isBlocked = blocked.invoke();
        return isBlocked ? true : super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Boolean isBlocked = blocked.invoke();

        if (!isBlocked) {
            return super.onTouchEvent(event);
        } else {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP) {
                performClick();
            }
            return true;
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        Boolean isBlocked = blocked.invoke();
        if (isBlocked) {
            explain.invoke();
        }
        return true;
    }
}
