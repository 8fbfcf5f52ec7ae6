package com.github.kr328.clash.servers

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.os.Build
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The drawing tab's controller: its settings (kept in the "drawing" preferences), the runtime gate
 * that says which data source feeds the layer, the layer window and the channel that fetches the
 * engine's frames for it.
 */
class OverlayDrawing(private val service: WardrobeOverlayService) {
    val context: Context get() = service
    val preferences: SharedPreferences = service.getSharedPreferences("drawing", Context.MODE_PRIVATE)
    val runtimeGate = OverlayRuntimeGate()
    var fontSizeDp = preferences.getInt("font-size", 12)
        private set
    var radarSizeDp = preferences.getInt("radar-size", 160)
        private set
    var radarRange = preferences.getInt("radar-range", 200)
        private set
    var radarDotSizeDp = preferences.getInt("radar-dot-size", 4)
        private set
    var radarOffsetX = preferences.getInt("radar-offset-x", 0)
    var radarOffsetY = preferences.getInt("radar-offset-y", 0)
    var layer: OverlayDrawingLayer? = null
        private set
    var channel: Channel? = null
    private val lifetime = OverlayLifetimePolicy(SystemClock.uptimeMillis())

    /** The running frame fetch; closing it stops the fetch. */
    class Channel(private val job: Job) {
        fun close() = job.cancel()
    }

    fun adjustFontSize(delta: Int) {
        fontSizeDp = keep("font-size", (fontSizeDp + delta).coerceIn(8, 32))
    }

    fun adjustRadarSize(delta: Int) {
        radarSizeDp = keep("radar-size", (radarSizeDp + delta).coerceIn(80, 400))
    }

    fun adjustRadarRange(delta: Int) {
        radarRange = keep("radar-range", (radarRange + delta).coerceIn(50, 1000))
    }

    fun adjustRadarDotSize(delta: Int) {
        radarDotSizeDp = keep("radar-dot-size", (radarDotSizeDp + delta).coerceIn(1, 12))
    }

    /** Keeps a size setting and redraws the layer with it. */
    private fun keep(key: String, value: Int): Int {
        preferences.edit().putInt(key, value).apply()
        layer?.requestDraw()
        return value
    }

    fun setAllowed(allowed: Boolean) {
        runtimeGate.allow(allowed)
    }

    fun setRadar(enabled: Boolean) {
        if (runtimeGate.radar(enabled)) {
            channel?.close()
            channel = null
        }
        updateLayer()
    }

    /** Restores the kept switches into the gate: the drawing on/off and the radar. */
    fun restore() {
        setAllowed(FeatureModeStore.allowed(context))
        val preferred = if (FeatureModeStore.enabled(context)) OverlayRuntimeGate.SOURCE_LUA else OverlayDataSource.Engine.value
        runtimeGate.prefer(preferred)
        runtimeGate.source(if (preferences.getBoolean("enabled", false)) preferred else OverlayRuntimeGate.SOURCE_OFF)
        runtimeGate.radar(preferences.getBoolean("radar", false))
        updateLayer()
    }

    /** Keeps the switches, then shows the layer and fetches frames while the gate gives a ticket. */
    fun updateLayer() {
        preferences.edit().putBoolean("enabled", runtimeGate.frame).putBoolean("radar", runtimeGate.radar).apply()
        if (runtimeGate.ticket() == null) {
            release()
            return
        }
        attach()
        if (channel == null) channel = Channel(service.scope.launch { fetch() })
    }

    fun release() {
        channel?.close()
        channel = null
        layer?.let { view ->
            runCatching { service.getSystemService(WindowManager::class.java).removeView(view) }
        }
        layer = null
    }

    private fun attach() {
        if (layer != null) return
        val now = SystemClock.uptimeMillis()
        if (now < lifetime.nextAttachAtMs) return
        val view = OverlayDrawingLayer(this)
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT,
        )
        val attached = try {
            service.getSystemService(WindowManager::class.java).addView(view, params)
            true
        } catch (error: RuntimeException) {
            false
        }
        lifetime.attachmentResult(now, attached)
        if (attached) layer = view
    }

    /** Asks the engine for a frame of the ticket's source; a frame counts only while the gate still accepts the ticket. */
    private suspend fun fetch() {
        val pacer = OverlayDataPacer().apply { intervalMs = 50 }
        while (true) {
            val ticket = runtimeGate.ticket() ?: return
            if (layer == null) attach()
            val frame = try {
                service.cosmeticClient.request(
                    ServerRepository.DEFAULT,
                    JSONObject().put("op", "overlay-frame").put("source", ticket.dataSource)
                        .put("epoch", ticket.epoch).put("radar", ticket.radar).put("skeleton", ticket.includeSkeleton),
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                null
            }
            if (frame != null && frame.optBoolean("ok") && runtimeGate.accepts(ticket)) {
                pacer.busyStreak = 0
                layer?.frame = frame
                layer?.requestDraw()
            } else {
                pacer.busyStreak = (pacer.busyStreak + 1).coerceAtMost(5)
            }
            delay(pacer.intervalMs shl pacer.busyStreak)
        }
    }
}

/** The full-screen, untouchable layer that draws the engine's last frame: labelled targets and the radar. */
class OverlayDrawingLayer(private val drawing: OverlayDrawing) : View(drawing.context) {
    var frame: JSONObject? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun requestDraw() = postInvalidate()

    fun clear() {
        frame = null
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val frame = frame ?: return
        val density = resources.displayMetrics.density
        paint.textSize = drawing.fontSizeDp * density
        val targets = frame.optJSONArray("targets")
        for (index in 0 until (targets?.length() ?: 0)) {
            val target = targets!!.getJSONObject(index)
            val x = target.optDouble("x").toFloat() * width
            val y = target.optDouble("y").toFloat() * height
            paint.color = Color.rgb(255, 59, 48)
            canvas.drawCircle(x, y, 4 * density, paint)
            paint.color = Color.WHITE
            canvas.drawText(target.optString("label"), x + 6 * density, y, paint)
        }
        val radar = frame.optJSONArray("radar") ?: return
        val radius = drawing.radarSizeDp * density / 2
        val centerX = drawing.radarOffsetX + radius
        val centerY = drawing.radarOffsetY + radius
        paint.color = Color.argb(96, 0, 0, 0)
        canvas.drawCircle(centerX, centerY, radius, paint)
        paint.color = Color.rgb(255, 204, 0)
        for (index in 0 until radar.length()) {
            val dot = radar.getJSONObject(index)
            val dx = dot.optDouble("dx").toFloat() / drawing.radarRange
            val dy = dot.optDouble("dy").toFloat() / drawing.radarRange
            if (dx * dx + dy * dy > 1f) continue
            canvas.drawCircle(centerX + dx * radius, centerY + dy * radius, drawing.radarDotSizeDp * density, paint)
        }
    }
}
