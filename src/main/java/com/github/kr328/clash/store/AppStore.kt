/*
 * Persists the last update timestamp as a Long under "updated_at" in private "app" preferences,
 * reading 0 when unset.
 */
package com.github.kr328.clash.store

import android.app.Application
import android.content.Context
import com.github.kr328.clash.common.store.Store
import com.github.kr328.clash.common.store.asStoreProvider

class AppStore(application: Application) {
    var updatedAt: Long by Store(
        application.getSharedPreferences("app", Context.MODE_PRIVATE).asStoreProvider(),
    ).long(
        key = "updated_at",
        defaultValue = 0,
    )
}
