package com.github.kr328.clash.servers

import android.view.View
import android.widget.TextView
import com.google.android.material.slider.Slider
import kotlin.jvm.internal.Ref

internal class OpacityPreset(
    colorRef: Ref.ObjectRef<OtherFeatureOptions.WardrobeColor>,
    offset: Int,
    valueView: TextView,
    service: WardrobeOverlayService,
    otherRef: Ref.ObjectRef<Any?>,
    labelView: TextView,
    slider: Slider,
    choices: ArrayList<Pair<Int?, View>>,
    entries: ArrayList<Pair<OtherFeatureOptions.WardrobeQuality, Any?>>,
    index: Int,
) : Function0<Unit> {
  private val colorRef: Ref.ObjectRef<OtherFeatureOptions.WardrobeColor> = colorRef

  private val offset: Int = offset

  private val valueView: TextView = valueView

  private val service: WardrobeOverlayService = service

  private val otherRef: Ref.ObjectRef<Any?> = otherRef

  private val labelView: TextView = labelView

  private val slider: Slider = slider

  private val choices: ArrayList<Pair<Int?, View>> = choices

  private val entries: ArrayList<Pair<OtherFeatureOptions.WardrobeQuality, Any?>> = entries

  private val orderedIndex: Int = index

  override fun invoke() {
    colorRef.element = colorRef.element.copy(opacity = 100 - offset)
    WardrobeOverlayService.refreshColorPicker(colorRef, valueView, service, otherRef, labelView, slider, choices, entries, orderedIndex)
  }
}
