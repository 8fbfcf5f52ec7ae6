package com.github.kr328.clash.common

import android.app.Application

object Global {
    /** Set once by the application class before anything else of the app runs. */
    lateinit var application: Application
}
