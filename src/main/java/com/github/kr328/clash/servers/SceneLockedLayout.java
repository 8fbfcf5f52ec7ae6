package com.github.kr328.clash.servers;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedDispatcher$addCallback$1;

import com.github.kr328.clash.BaseActivity$$ExternalSyntheticLambda6;

public final class SceneLockedLayout extends LinearLayout {
    public final BaseActivity$$ExternalSyntheticLambda6 blocked;
    public final OnBackPressedDispatcher$addCallback$1 explain;

    public SceneLockedLayout(Context context, BaseActivity$$ExternalSyntheticLambda6 blocked,
            OnBackPressedDispatcher$addCallback$1 explain) {
        super(context);
        this.blocked = blocked;
        this.explain = explain;
        setClickable(true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Boolean isBlocked = (Boolean) blocked.invoke();
        return isBlocked ? true : super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Boolean isBlocked = (Boolean) blocked.invoke();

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
        Boolean isBlocked = (Boolean) blocked.invoke();
        if (isBlocked) {
            explain.invoke();
        }
        return true;
    }
}
