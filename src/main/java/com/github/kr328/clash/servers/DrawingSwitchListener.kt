package com.github.kr328.clash.servers

import android.widget.CompoundButton

internal class DrawingSwitchListener(
    classId: Int,
    target: Any,
) : CompoundButton.OnCheckedChangeListener {
  private val classId: Int = classId

  private val target: Any = target

  override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
    when (classId) {
      0 -> {
              val service = target as WardrobeOverlayService
              if (!service.updatingDrawingControls) {
                service.drawing.setAllowed(FeatureModeStore.allowed(service))
                val drawing = service.drawing
                val context = drawing.context
                val requested = if (checked) (if (FeatureModeStore.enabled(context)) OverlayRuntimeGate.SOURCE_LUA else OverlayDataSource.Engine.value) else OverlayRuntimeGate.SOURCE_OFF
                val preferred = if (FeatureModeStore.enabled(context)) OverlayRuntimeGate.SOURCE_LUA else OverlayDataSource.Engine.value
                val runtimeGate = drawing.runtimeGate
                val prefer = runtimeGate.prefer(preferred)
                val source = runtimeGate.source(if (requested != OverlayRuntimeGate.SOURCE_OFF) preferred else OverlayRuntimeGate.SOURCE_OFF)
                if (prefer || source) {
                  drawing.layer?.clear()
                  drawing.channel?.close()
                  drawing.channel = null
                }
                drawing.updateLayer()
                drawing.layer?.requestDraw()
                service.applyFeatureTabVisibility()
              }
            }
      else -> {
        @Suppress("UNCHECKED_CAST")
        (target as Function1<Boolean, Any?>).invoke(checked)
      }
    }
  }
}
