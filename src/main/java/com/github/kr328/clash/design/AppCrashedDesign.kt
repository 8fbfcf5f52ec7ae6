/*
 * Shows the crash screen, whose layout is bound to this design; the caller puts the collected log
 * text on it with setAppLogs.
 */
package com.github.kr328.clash.design

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.github.kr328.clash.design.databinding.DesignAppCrashedBinding
import com.github.kr328.clash.design.util.root

/** The crash screen: a bar and the scrolling logs. */
class AppCrashedDesign(context: Context) : Design<Unit>(context) {
    /**
     * Inflated without attaching to a parent, so the view is only placed where the activity puts
     * it.
     */
    private val binding = DesignAppCrashedBinding
        .inflate(LayoutInflater.from(context), context.root, false)

    override val root: View
        get() = binding.root

    fun setAppLogs(logs: String) {
        binding.logsView.text = logs
    }

    init {
        // Gives the layout this design as its binding variable.
        binding.setSelf(this)
    }
}
