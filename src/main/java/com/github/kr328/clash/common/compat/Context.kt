package com.github.kr328.clash.common.compat

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.File

/** Registers a receiver that only the app's own broadcasts reach. */
fun Context.registerReceiverCompat(receiver: BroadcastReceiver, filter: IntentFilter): Intent? =
    ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

fun Application.getCurrentProcessName(): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Application.getProcessName()
    } else {
        File("/proc/self/cmdline").readText().substringBefore('\u0000').ifEmpty { packageName }
    }

@JvmName("currentProcessNameOf")
fun getCurrentProcessName(application: Application): String = application.getCurrentProcessName()
