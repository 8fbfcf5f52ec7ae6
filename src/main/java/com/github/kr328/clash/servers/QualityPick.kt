package com.github.kr328.clash.servers

import android.view.View
import android.widget.TextView
import com.google.android.material.slider.Slider
import kotlin.jvm.internal.Ref

/** A quality button of the colour picker: 0 picks a game quality, 1 picks a colour quality or, picked again, clears it. */
internal class QualityPick(
    private val colorRef: Ref.ObjectRef<OtherFeatureOptions.WardrobeColor>,
    private val option: OtherFeatureOptions.WardrobeQuality,
    private val valueView: TextView,
    private val service: WardrobeOverlayService,
    private val otherRef: Ref.ObjectRef<Any?>,
    private val labelView: TextView,
    private val slider: Slider,
    private val choices: ArrayList<Pair<Int?, View>>,
    private val entries: ArrayList<Pair<OtherFeatureOptions.WardrobeQuality, Any?>>,
    private val orderedIndex: Int,
    private val classId: Int,
) : Function0<Unit> {
    override fun invoke() {
        val quality = if (classId == 1 && colorRef.element.quality == option.id) -1 else option.id
        colorRef.element = colorRef.element.copy(quality = quality)
        WardrobeOverlayService.refreshColorPicker(colorRef, valueView, service, otherRef, labelView, slider, choices, entries, orderedIndex)
    }
}
