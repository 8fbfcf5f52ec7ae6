package com.github.kr328.clash.servers

import android.widget.TextView

internal class LegendaryConnectProgressText(
    private val view: TextView,
    private val classId: Int,
) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        val text = when (classId) {
            // Progress is shown out of two, and every class gets the same text.
            0 -> "连接恢复中，正在核对已保存选择（$progress/2）…"
            else -> "连接恢复中，正在核对已保存选择（$progress/2）…"
        }
        view.text = text
    }
}
