package com.github.kr328.clash.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.github.kr328.clash.SharedCallback

/** The service without a VPN interface: loads the active imported profile. */
class ClashService : Service() {
    var reason: String? = null
    private lateinit var modules: ServiceModules

    override fun onCreate() {
        super.onCreate()
        modules = ServiceModules(this) { SharedCallback(12, this).invoke(it) }
        modules.start()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        modules.stop(reason)
        super.onDestroy()
    }
}
