package com.github.kr328.clash.design.store

import android.content.Context
import com.github.kr328.clash.common.store.Store
import com.github.kr328.clash.common.store.asStoreProvider

class UiStore(context: Context) {
    private val store = Store(
        context.getSharedPreferences("ui", Context.MODE_PRIVATE).asStoreProvider(),
    )

    var welcomeAudioEnabled: Boolean by store.boolean(key = "welcome_audio", defaultValue = true)

    var skipCharityIntro: Boolean by store.boolean(key = "skip_charity_intro", defaultValue = false)

    var hideAppIcon: Boolean by store.boolean(key = "hide_app_icon", defaultValue = false)
}
