package com.github.kr328.clash

import android.app.Application
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.usage.AppUsageReporter
import com.github.kr328.clash.util.ApplicationObserver

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Global.application = this
        ApplicationObserver.attach(this)
        AppUsageReporter.install(this)
        Remote.launch()
    }
}
