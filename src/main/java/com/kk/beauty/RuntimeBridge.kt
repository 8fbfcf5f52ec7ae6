package com.kk.beauty

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.github.kr328.clash.remote.FilesClient
import com.github.kr328.clash.servers.EngineClient
import com.github.kr328.clash.util.setWardrobeOverlayVisible
import com.github.kr328.clash.util.startClashService
import com.github.kr328.clash.util.stopClashService
import org.json.JSONObject

/**
 * The simple screen's way to the VPN service with its engine, the overlay and the engine itself,
 * through the same pieces as the home screen. [stop] and [request] block, so the screen calls
 * them off the main thread.
 */
object RuntimeBridge {
    private const val STOP_TIMEOUT_MILLIS = 12_000L

    /** The VPN consent intent while consent is missing; else starts the VPN service and null. */
    @JvmStatic
    fun start(context: Context): Intent? = context.startClashService(true)

    /** Stops the VPN service and returns once the status provider no longer sees it running. */
    @JvmStatic
    fun stop(context: Context) {
        context.stopClashService()
        val status = FilesClient.getUri()
        val deadline = SystemClock.elapsedRealtime() + STOP_TIMEOUT_MILLIS
        while (context.contentResolver.call(status, "currentProfile", null, null) != null) {
            check(SystemClock.elapsedRealtime() < deadline) { "VPN 停止超时，请稍后重试" }
            Thread.sleep(80)
        }
    }

    @JvmStatic
    fun overlay(context: Context) {
        setWardrobeOverlayVisible(context, true)
    }

    /** Sends [request] to the engine and returns its reply; throws while the engine is not running. */
    @JvmStatic
    fun request(context: Context, request: JSONObject): JSONObject = EngineClient.call(request)
}
