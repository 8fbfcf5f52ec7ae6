package com.github.kr328.clash

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.github.kr328.clash.remote.Broadcasts

/** The receiver that the app registers while visible; it hands each broadcast to Broadcasts. */
class ServiceBroadcastReceiver(private val broadcasts: Broadcasts) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        broadcasts.dispatch(intent)
    }
}
