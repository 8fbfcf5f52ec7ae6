package com.github.kr328.clash.servers

import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import com.google.android.material.card.MaterialCardView

/** The views of one popup choice row: its card, title, radio mark and icon. */
class ChoiceTile(val card: MaterialCardView, val title: TextView, val mark: RadioButton, val image: ImageView)
