package com.github.kr328.clash.updates

import com.github.kr328.clash.common.Global
import com.github.kr328.clash.common.util.NativeRuntimeUpdates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches the APK update configuration through the native update entry of libfwq.so. */
internal object RemoteUpdateChecker {
    init {
        NativeRuntimeUpdates.loadFwq(Global.application)
    }

    /** The update configuration's text, or null when no update is published. */
    private external fun nativeFetch(): String?

    /** The published update, or null when updates are off or the configuration is invalid. */
    suspend fun fetch(): UpdateConfig? = withContext(Dispatchers.IO) {
        nativeFetch()?.let(UpdateConfig::parse)
    }
}
