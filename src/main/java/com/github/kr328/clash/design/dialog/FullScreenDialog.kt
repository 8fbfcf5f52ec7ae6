package com.github.kr328.clash.design.dialog

import android.app.Dialog
import android.content.Context
import com.github.kr328.clash.design.ui.Surface

/** A dialog over the whole window; its bindings pad themselves from [surface]. */
open class FullScreenDialog(context: Context) : Dialog(context) {
    val surface = Surface()
}
