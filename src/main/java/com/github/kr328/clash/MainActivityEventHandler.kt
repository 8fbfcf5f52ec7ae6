/*
 * Event ordinals 0, 1 and 3 through 6 trigger a fetch; others are ignored.
 */
package com.github.kr328.clash

import com.github.kr328.clash.design.MainDesign

internal suspend fun MainActivity.handleActivityEvent(event: BaseActivity.Event, design: MainDesign) {
    when (event.ordinal) {
        0, 1, 3, 4, 5, 6 -> fetch(design)
    }
}
