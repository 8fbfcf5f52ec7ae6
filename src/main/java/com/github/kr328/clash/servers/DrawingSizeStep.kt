package com.github.kr328.clash.servers

import android.widget.TextView

internal class DrawingSizeStep(
    service: WardrobeOverlayService,
    view: TextView,
    classId: Int,
) : Function0<Unit> {
  private val service: WardrobeOverlayService = service

  private val view: TextView = view

  private val classId: Int = classId

  override fun invoke() {
    when (classId) {
      0 -> {
        service.drawing.adjustFontSize(-1)
        view.setText("字体大小 · " + service.drawing.fontSizeDp + "dp")
      }
      1 -> {
        service.drawing.adjustFontSize(1)
        view.setText("字体大小 · " + service.drawing.fontSizeDp + "dp")
      }
      2 -> {
        service.drawing.adjustRadarSize(-20)
        WardrobeOverlayService.refreshRadar(view, service)
      }
      else -> {
        service.drawing.adjustRadarSize(20)
        WardrobeOverlayService.refreshRadar(view, service)
      }
    }
  }
}
