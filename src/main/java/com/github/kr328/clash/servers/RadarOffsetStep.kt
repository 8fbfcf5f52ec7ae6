package com.github.kr328.clash.servers

import android.widget.TextView
import kotlin.ranges.coerceIn

internal class RadarOffsetStep(
    service: WardrobeOverlayService,
    deltaX: Int,
    deltaY: Int,
    mode: String,
    view: TextView,
) : Function0<Unit> {
  private val service: WardrobeOverlayService = service

  private val deltaX: Int = deltaX

  private val deltaY: Int = deltaY

  private val mode: String = mode

  private val view: TextView = view

  override fun invoke() {
    val drawing = service.drawing
    val zero = mode == "归零"
    drawing.radarOffsetX = if (zero) 0 else (drawing.radarOffsetX + deltaX).coerceIn(-1000,
        4000)
    drawing.radarOffsetY = if (zero) 0 else (drawing.radarOffsetY + deltaY).coerceIn(-1000,
        4000)
    drawing.preferences.edit().putInt("radar-offset-x", drawing.radarOffsetX)
        .putInt("radar-offset-y", drawing.radarOffsetY).apply()
    drawing.layer?.requestDraw()
    WardrobeOverlayService.refreshRadar(view, service)
  }
}
