package com.github.kr328.clash.servers

import android.widget.TextView

internal class RadarStyleStep(
    service: WardrobeOverlayService,
    rangeView: TextView,
    styleView: TextView,
    classId: Int,
) : Function0<Unit> {
  private val service: WardrobeOverlayService = service

  private val rangeView: TextView = rangeView

  private val styleView: TextView = styleView

  private val classId: Int = classId

  override fun invoke() {
    when (classId) {
      0 -> {
        service.drawing.adjustRadarRange(-50)
        WardrobeOverlayService.refreshRadarStyle(rangeView, service, styleView)
      }
      1 -> {
        service.drawing.adjustRadarRange(50)
        WardrobeOverlayService.refreshRadarStyle(rangeView, service, styleView)
      }
      2 -> {
        service.drawing.adjustRadarDotSize(-1)
        WardrobeOverlayService.refreshRadarStyle(rangeView, service, styleView)
      }
      else -> {
        service.drawing.adjustRadarDotSize(1)
        WardrobeOverlayService.refreshRadarStyle(rangeView, service, styleView)
      }
    }
  }
}
