package com.github.kr328.clash.service.util

import android.content.Context
import android.content.Intent
import java.io.File

/** The imported profiles, one folder per profile uuid. */
val Context.importedDir: File
    get() = filesDir.resolve("imported")

/** A broadcast that only this app's receivers get. */
fun Context.sendBroadcastSelf(intent: Intent) {
    sendBroadcast(intent.setPackage(packageName))
}
