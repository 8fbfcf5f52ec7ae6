package com.github.kr328.clash.design.util

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.Toast
import com.github.kr328.clash.design.Design
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The content frame of an activity (parent for inflated designs); null for other contexts. */
val Context.root: ViewGroup?
    get() = (this as? Activity)?.findViewById(android.R.id.content)

fun Context.resolveThemedResourceId(attr: Int): Int {
    val value = TypedValue()
    theme.resolveAttribute(attr, value, true)
    return value.resourceId
}

suspend fun Design<*>.showExceptionToast(message: CharSequence) {
    withContext(Dispatchers.Main) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}

suspend fun Design<*>.showExceptionToast(exception: Exception) {
    showExceptionToast(exception.message ?: exception.toString())
}
