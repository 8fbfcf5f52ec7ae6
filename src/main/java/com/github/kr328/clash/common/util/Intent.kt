package com.github.kr328.clash.common.util

import android.content.Intent
import com.github.kr328.clash.common.Global
import kotlin.reflect.KClass

/** An explicit intent to this component of the app. */
val KClass<*>.intent: Intent
    get() = Intent(Global.application, this.java)

/** A plain file name: no path separators, control characters or characters file systems refuse. */
val PatternFileName = Regex("[^/\\\\:*?\"<>|\\x00-\\x1f]+")
