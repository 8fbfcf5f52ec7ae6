/*
 * Packs many small one-argument callbacks into a single function object: each instance holds an
 * integer selector and one captured value, and invoke casts both to the types that selector's
 * branch expects. Callers pick the selector and capture together and pass the instance wherever an
 * (Any?) -> Any? is accepted, such as regex filters, file writers, preference setup, snackbar
 * setup or service error handlers. An instance keeps no state beyond its capture; any change is
 * made to the captured object. A selector paired with the wrong capture or argument type fails
 * with a ClassCastException when invoked.
 */
package com.github.kr328.clash

import android.app.Application
import android.content.Intent
import android.net.Uri

import androidx.appcompat.app.AlertDialog

import com.github.kr328.clash.common.util.NativeRuleBootstrap
import com.github.kr328.clash.core.model.LogMessage
import com.github.kr328.clash.design.AppSettingsDesign
import com.github.kr328.clash.design.AppSettingsSwitchListener
import com.github.kr328.clash.design.Design
import com.github.kr328.clash.design.LogsDesign
import com.github.kr328.clash.design.SettingsDesign
import com.github.kr328.clash.design.dialog.FullScreenDialog
import com.github.kr328.clash.design.model.LogFile
import com.github.kr328.clash.design.preference.ClickablePreference
import com.github.kr328.clash.design.preference.SwitchImpl
import com.github.kr328.clash.design.ui.Insets
import com.github.kr328.clash.servers.OtherFeatureOptions
import com.github.kr328.clash.servers.OtherFeaturesPanel
import com.github.kr328.clash.service.ClashService
import com.github.kr328.clash.service.TunService
import com.github.kr328.clash.usage.UsageEvent
import com.google.android.material.snackbar.Snackbar
import com.kk.beauty.R

import java.io.FileOutputStream
import java.util.Date
import java.util.zip.ZipEntry

import kotlin.jvm.internal.Ref
import kotlin.text.Regex

import org.json.JSONObject

/**
 * classId picks the branch in invoke; any value without its own branch, including 16 and 17, falls
 * to the last branch, which indexes a match group collection.
 */
class SharedCallback(
    private val classId: Int,
    private val captured: Any?
) : (Any?) -> Any? {
    public override fun invoke(obj: Any?): Any? =
        when (classId) {
            18 -> 
                {
                    // Formats one element for a collection's text form; comparing by identity with
                    // the collection itself prints a marker instead of recursing forever, and a
                    // null element prints as "null".
                    if (obj === (captured as AbstractCollection<*>)) "(this Collection)" else obj.toString()
                }
            15 -> 
                {
                    obj as ZipEntry

                    (captured as Regex).matchEntire(obj.name)
                }
            14 -> 
                {
                    obj as UsageEvent

                    (captured as Set<*>).contains(obj.eventId)
                }
            13 -> 
                {
                    obj as Exception

                    val service = captured as TunService
                    // A failure with no message still leaves a non-null reason before the service
                    // stops itself.
                    service.reason = obj.message ?: "Clash runtime failed"
                    service.stopSelf()
                    Unit
                }
            12 -> 
                {
                    obj as Exception

                    // Same handling as the branch above, applied to the other service type.
                    val service = captured as ClashService
                    service.reason = obj.message ?: "Clash runtime failed"
                    service.stopSelf()
                    Unit
                }
            11 -> 
                {
                    obj as OtherFeatureOptions.WardrobeColor

                    val panel = captured as OtherFeaturesPanel
                    // A patch is requested only while readiness is observed and the state allows
                    // editing; otherwise the chosen color is dropped.
                    if (panel.observingReadiness && panel.state.canEdit) {
                        panel.request(obj.patch())
                    }
                    Unit
                }
            10 -> 
                {
                    obj as List<String>

                    val ref = captured as Ref.ObjectRef<Date>
                    // Lines without a leading timestamp reuse the previous line's time
                    val date = obj[0].toLongOrNull()?.let { Date(it) } ?: ref.element
                    // Expects the split parts as timestamp, level, text: ["1000", "Info", "up"]
                    // gives an Info message at time 1000, while ["oops", "x"] gives a Warning
                    // "oops:x" at the previous date. A numeric first part needs at least three
                    // parts and a level name matching a Level constant, or the lookup throws.
                    val message =
                        if (obj[0].toLongOrNull() != null) {
                            LogMessage(LogMessage.Level.valueOf(obj[1]), obj[2], date)
                        } else {
                            LogMessage(LogMessage.Level.Warning, obj.joinToString(":"), date)
                        }
                    // Keeps the date used so the next line without a timestamp inherits it.
                    ref.element = date
                    message
                }
            9 -> 
                {
                    obj as Snackbar

                    val detail = captured as String
                    // The action builds its dialog from the clicked view's context and shows the
                    // captured detail text.
                    obj.setAction(R.string.detail) { AlertDialog.Builder(it.context).setMessage(detail).show() }
                    Unit
                }
            8 -> 
                {
                    obj as Insets

                    val surface = (captured as FullScreenDialog).surface
                    // The surface is updated and notified only when the insets actually differ, so
                    // repeated equal insets cause no change notification.
                    if (surface.insets != obj) {
                        surface.insets = obj
                        surface.notifyPropertyChanged(9)
                    }
                    Unit
                }
            7 -> 
                {
                    obj as ClickablePreference

                    // Installs a click handler bound to the captured settings design.
                    obj.clicked(SettingsRowClick(1, captured as SettingsDesign))
                    Unit
                }
            6 -> 
                {
                    // trySend does not suspend; if the request channel cannot take the request, it
                    // is not sent.
                    obj as LogFile

                    (captured as LogsDesign).requests.trySend(LogsDesign.Request.OpenFile(obj))
                    Unit
                }
            5 -> 
                {
                    obj as Insets

                    val design = captured as Design<*>
                    // Same equality check as the dialog branch, applied to a design's surface.
                    if (design.surface.insets != obj) {
                        val surface = design.surface
                        surface.insets = obj
                        surface.notifyPropertyChanged(9)
                    }
                    Unit
                }
            4 -> 
                {
                    obj as SwitchImpl

                    // Attaches a listener tied to the captured app settings design.
                    obj.listener = AppSettingsSwitchListener(captured as AppSettingsDesign, 1)
                    Unit
                }
            3 -> 
                {
                    obj as FileOutputStream

                    // Writes the captured bytes unchanged.
                    obj.write(captured as ByteArray)
                    Unit
                }
            2 -> 
                {
                    obj as FileOutputStream

                    // Serializes the captured JSON object and writes it as UTF-8 bytes.
                    obj.write((captured as JSONObject).toString().toByteArray(Charsets.UTF_8))
                    Unit
                }
            1 -> 
                {
                    obj as String

                    // The rule-loading result is returned to the caller.
                    NativeRuleBootstrap.loadRule(captured as Application, obj)
                }
            0 -> 
                {
                    obj as Uri

                    // Opens the URI with whatever app handles a view intent for it, started from
                    // the captured activity.
                    val intent = Intent("android.intent.action.VIEW").setData(obj)
                    (captured as HelpActivity).startActivity(intent)
                    Unit
                }
            else -> 
                {
                    // Returns the group at that index, or null when that group took no part in the
                    // match.
                    obj as Int

                    (captured as MatchGroupCollection)[obj]
                }
        }
}
