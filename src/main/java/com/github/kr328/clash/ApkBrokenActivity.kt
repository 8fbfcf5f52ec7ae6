package com.github.kr328.clash

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.github.kr328.clash.design.Design
import com.kk.beauty.R

/** Opened when the installed APK lacks libclash.so for this device: tells to reinstall. */
class ApkBrokenActivity : BaseActivity<ApkBrokenActivity.BrokenDesign>() {
    class BrokenDesign(context: Context) : Design<Unit>(context) {
        override val root: View = TextView(context).apply {
            val padding = (24 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setText(R.string.apk_broken_message)
        }
    }

    override suspend fun main() {
        setContentDesign(BrokenDesign(this))
    }
}
