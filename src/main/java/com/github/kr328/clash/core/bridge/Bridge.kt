package com.github.kr328.clash.core.bridge

import com.github.kr328.clash.common.Global
import com.github.kr328.clash.common.util.NativeRuntimeUpdates
import kotlinx.coroutines.CompletableDeferred

/** The profile loader of the native engine (libfwq.so) and the key check that the validators call. */
object Bridge {
    init {
        NativeRuntimeUpdates.loadFwq(Global.application)
    }

    external fun nativeSetAgeSecretKey(key: String?)

    /** Loads the profile folder at [path]; the engine completes [completable] when done. */
    external fun nativeLoad(completable: CompletableDeferred<Unit>, path: String)

    external fun nativePatchSelector(selector: String, selected: String): Boolean

    external fun nativeVeritySecretKeys(keys: String): Boolean
}
