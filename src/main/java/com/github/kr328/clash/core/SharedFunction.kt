/*
 * Dispatches single-argument functions by classId: invoke casts its argument to the type the
 * selected case expects, so an argument of the wrong type throws ClassCastException. Cases cover
 * pair formatting, hex encoding of bytes, text validators returning Boolean, and lookups on
 * profiles and files, while several cases only cast and return Unit. The remaining case takes a
 * visibility Boolean and, on the main thread, updates the service binding lifecycle and registers
 * or unregisters the receiver from Remote.broadcasts, refreshing clashRunning from a content
 * provider query when visible.
 */
package com.github.kr328.clash.core

import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.os.BaseBundle
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.github.kr328.clash.ServiceBroadcastReceiver
import com.github.kr328.clash.remote.Broadcasts
import com.github.kr328.clash.common.compat.registerReceiverCompat
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.common.log.Log
import com.github.kr328.clash.common.util.PatternFileName
import com.github.kr328.clash.core.bridge.Bridge
import com.github.kr328.clash.core.fwq.FwqPresentationConfig
import com.github.kr328.clash.core.fwq.PersonalProfileStore
import com.github.kr328.clash.design.HomeSettingsPage.Action
import com.github.kr328.clash.design.preference.ClickablePreference
import com.github.kr328.clash.design.preference.EditableTextImpl
import com.github.kr328.clash.design.preference.EditableTextListImpl
import com.github.kr328.clash.design.preference.EditableTextMapImpl
import com.github.kr328.clash.design.preference.SelectableListImpl
import com.github.kr328.clash.design.preference.SwitchImpl
import com.github.kr328.clash.remote.FilesClient
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.remote.RemoteBindingLifecycle
import com.github.kr328.clash.remote.Service
import com.github.kr328.clash.service.model.Profile
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.net.URL

/** 一组按 classId 分派的单参数 lambda。 */
class SharedFunction(val classId: Int) : Function1<Any?, Any?> {

    override fun invoke(obj: Any?): Any? {
        return when (classId) {
            0 -> {
                // A Pair(1, 2) becomes "1:2"; a null part prints as "null".
                val pair = obj as Pair<*, *>
                "${pair.first}:${pair.second}"
            }
            // Masking with 0xff keeps negative bytes to two digits: byte -1 gives "ff" rather than
            // "ffffffff".
            1 -> String.format("%02x", (obj as Byte).toInt() and 0xff)
            2 -> String.format("%02x", (obj as Byte).toInt() and 0xff)
            3 -> FwqPresentationConfig.mapUrl(obj as URL)
            4 -> String.format("%02x", (obj as Byte).toInt() and 0xff)
            5 -> PersonalProfileStore.read(obj as File, false)
            6 -> {
                // Cases that only cast still throw ClassCastException for an argument of another
                // type, and otherwise return Unit.
                obj as Snackbar
                Unit
            }
            7 -> {
                obj as Snackbar
                Unit
            }
            8 -> {
                obj as Action
                Unit
            }
            9 -> {
                obj as SelectableListImpl
                Unit
            }
            10 -> (obj as Profile).uuid
            11 -> {
                obj as ClickablePreference
                Unit
            }
            12 -> {
                obj as EditableTextImpl
                Unit
            }
            13 -> {
                obj as EditableTextListImpl
                Unit
            }
            14 -> {
                obj as EditableTextMapImpl
                Unit
            }
            15 -> {
                obj as SelectableListImpl
                Unit
            }
            16 -> {
                obj as SwitchImpl
                Unit
            }
            17 -> obj
            18 -> {
                // Any String is accepted; a non-String argument throws in the cast.
                obj as String
                true
            }
            19 -> {
                val text = obj as String
                // Blank text fails even if PatternFileName matches it.
                PatternFileName.matches(text) && !text.isBlank()
            }
            20 -> !(obj as String).isBlank()
            21 -> {
                val text = obj as String
                text.startsWith("https://", true) || text.startsWith("http://", true)
            }
            22 -> {
                val text = obj as String
                // Empty text passes; otherwise the number must be at least 15: "30" passes, while
                // "10" and non-numeric "abc", read as 0, fail.
                text.length == 0 || (text.toLongOrNull() ?: 0L) >= 15L
            }
            23 -> {
                val text = obj as String
                // Empty text passes without a native call; any other text goes to
                // Bridge.nativeVeritySecretKeys, whose result is returned.
                if (text.length != 0) {
                    val json = Clash.ConfigurationOverrideJson
                    Bridge.nativeVeritySecretKeys(text)
                } else {
                    true
                }
            }
            24 -> (obj as String).trim()
            25 -> !(obj as String).startsWith("#")
            // limit = 3 keeps later colons in the last part: "a:b:c:d" gives [a, b, c:d].
            26 -> (obj as String).split(":", limit = 3)
            27 -> !(obj as com.github.kr328.clash.design.model.File).isDirectory
            28 -> (obj as com.github.kr328.clash.design.model.File).name
            else -> {
                // Any classId outside 0..28 treats the argument as the app's visibility flag; a
                // non-Boolean throws in the cast.
                val visible = obj as Boolean
                val broadcasts: Broadcasts = Remote.broadcasts
                val service: Service = Remote.service
                if (visible) {
                    Log.d("App becomes visible")
                    // check throws IllegalStateException off the main thread, before any binding
                    // state changes.
                    check(Looper.myLooper() == Looper.getMainLooper()) { "Service binding must run on the main thread" }
                    val lifecycle: RemoteBindingLifecycle = service.lifecycle
                    lifecycle.visible = true
                    lifecycle.reconcile()
                    val context: Context = broadcasts.context
                    try {
                        val receiver = broadcasts.receiver
                        val filter = IntentFilter()
                        filter.addAction(Intents.ACTION_SERVICE_RECREATED)
                        filter.addAction(Intents.ACTION_CLASH_STARTED)
                        filter.addAction(Intents.ACTION_CLASH_STOPPED)
                        filter.addAction(Intents.ACTION_PROFILE_CHANGED)
                        filter.addAction(Intents.ACTION_PROFILE_UPDATE_COMPLETED)
                        filter.addAction(Intents.ACTION_PROFILE_UPDATE_FAILED)
                        filter.addAction(Intents.ACTION_PROFILE_LOADED)
                        var name: String? = null
                        // Registration comes first; if it throws, the outer catch logs it and
                        // clashRunning is left unchanged.
                        context.registerReceiverCompat(receiver, filter)
                        try {
                            // A failed query is logged and leaves name null; that, a null bundle
                            // or an absent "name" all set clashRunning to false.
                            val bundle: BaseBundle? = context.contentResolver
                                .call(FilesClient.getUri(), "currentProfile", null, null)
                            if (bundle != null) {
                                name = bundle.getString("name")
                            }
                        } catch (e: Exception) {
                            android.util.Log.w("ClashMetaForAndroid", "Query current profile: $e", e)
                        }
                        @Suppress("UNCHECKED_CAST")
                        broadcasts.clashRunning.value = name != null
                    } catch (e: Exception) {
                        android.util.Log.w("ClashMetaForAndroid", "Register global receiver: $e", e)
                    }
                } else {
                    Log.d("App becomes invisible")
                    check(Looper.myLooper() == Looper.getMainLooper()) { "Service binding must run on the main thread" }
                    val lifecycle: RemoteBindingLifecycle = service.lifecycle
                    lifecycle.visible = false
                    // Becoming invisible updates the binding and releases the receiver that the
                    // visible branch registers again.
                    lifecycle.reconcile()
                    // runCatching swallows the IllegalArgumentException Android throws when the
                    // receiver is not registered, such as after a failed registration.
                    runCatching { broadcasts.context.unregisterReceiver(broadcasts.receiver) }
                }
                Unit
            }
        }
    }
}
