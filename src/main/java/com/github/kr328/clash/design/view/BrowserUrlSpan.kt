package com.github.kr328.clash.design.view

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.text.style.URLSpan
import android.view.View
import android.widget.Toast

/** A notice link that opens its http(s) address in a browser. */
class BrowserUrlSpan(private val uri: Uri) : URLSpan(uri.toString()) {
    override fun onClick(widget: View) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            widget.context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(widget.context, "没有可打开此链接的应用", Toast.LENGTH_SHORT).show()
        }
    }
}
