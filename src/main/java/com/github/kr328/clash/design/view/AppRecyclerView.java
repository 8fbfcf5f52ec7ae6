package com.github.kr328.clash.design.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/** The list of a dialog (search results). */
public class AppRecyclerView extends RecyclerView {
    public AppRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
