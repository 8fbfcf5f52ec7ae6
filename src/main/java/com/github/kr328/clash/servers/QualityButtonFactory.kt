package com.github.kr328.clash.servers

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import com.google.android.material.slider.Slider
import kotlin.jvm.internal.Ref

internal class QualityButtonFactory(
    colorRef: Ref.ObjectRef<OtherFeatureOptions.WardrobeColor>,
    valueView: TextView,
    service: WardrobeOverlayService,
    otherRef: Ref.ObjectRef<Any?>,
    labelView: TextView,
    slider: Slider,
    choices: ArrayList<Pair<Int?, View>>,
    entries: ArrayList<Pair<OtherFeatureOptions.WardrobeQuality, Any?>>,
    index: Int,
    wrapper: ContextThemeWrapper,
    classId: Int,
) : Function1<Any?, Any> {
  private val colorRef: Ref.ObjectRef<OtherFeatureOptions.WardrobeColor> = colorRef

  private val valueView: TextView = valueView

  private val service: WardrobeOverlayService = service

  private val otherRef: Ref.ObjectRef<Any?> = otherRef

  private val labelView: TextView = labelView

  private val slider: Slider = slider

  private val choices: ArrayList<Pair<Int?, View>> = choices

  private val entries: ArrayList<Pair<OtherFeatureOptions.WardrobeQuality, Any?>> = entries

  private val orderedIndex: Int = index

  private val wrapper: ContextThemeWrapper = wrapper

  private val classId: Int = classId

  override fun invoke(quality: Any?): Any {
    val option = quality as OtherFeatureOptions.WardrobeQuality
    when (classId) {
      0 -> {
        val onClick = QualityPick(colorRef, option, valueView, service, otherRef,
            labelView, slider, choices, entries, orderedIndex, 0)
        val title = option.title
        val button = WardrobeOverlayService.choiceButton(wrapper, service, title, onClick)
        button.contentDescription = "选择" + title + "原生品质背景"
        choices.add(Pair(option.id, button))
        return button
      }
      else -> {
        val onClick = QualityPick(colorRef, option, valueView, service, otherRef,
            labelView, slider, choices, entries, orderedIndex, 1)
        val title = option.title
        val button = WardrobeOverlayService.choiceButton(wrapper, service, title, onClick)
        button.contentDescription = "选择" + title + "原生品质背景"
        choices.add(Pair(option.id, button))
        return button
      }
    }
  }
}
