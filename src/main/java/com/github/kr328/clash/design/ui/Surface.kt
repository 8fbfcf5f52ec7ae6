package com.github.kr328.clash.design.ui

import androidx.databinding.BaseObservable

/** The window insets of a design or dialog; a change is announced as property 9 (insets). */
class Surface : BaseObservable() {
    @JvmField
    var insets: Insets = Insets(0, 0, 0, 0)
}
