package com.github.kr328.clash.design

import android.content.Context
import android.view.View
import com.github.kr328.clash.design.ui.Surface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel

/**
 * Base of every screen: its root view, the channel of user requests that the activity reads, and
 * the observable [surface] whose insets the bindings turn into padding. Its coroutines run on the
 * main thread until the activity cancels it.
 */
abstract class Design<R>(val context: Context) :
    CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Main) {
    abstract val root: View

    @JvmField
    val requests: Channel<R> = Channel(Channel.UNLIMITED)

    @JvmField
    val surface = Surface()

    /** Hands a request to the activity without suspending; a closed channel drops it. */
    open fun request(request: R) {
        requests.trySend(request)
    }
}
