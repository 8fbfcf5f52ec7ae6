package com.github.kr328.clash.design

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.github.kr328.clash.design.model.LogFile

/** The list of saved logs; choosing one asks to open it. */
class LogsDesign(context: Context) : Design<LogsDesign.Request>(context) {
    sealed class Request {
        class OpenFile(val file: LogFile) : Request()
    }

    override val root: View = FrameLayout(context)
}
