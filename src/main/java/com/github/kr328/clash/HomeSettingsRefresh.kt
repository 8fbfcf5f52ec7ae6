package com.github.kr328.clash

internal class HomeSettingsRefresh(
    private val controller: HomeSettingsController,
    private val source: Int,
) : (Boolean?) -> Unit {
    override fun invoke(value: Boolean?) {
        // The value is ignored, and every source calls refresh().
        when (source) {
            0 -> controller.refresh()
            else -> controller.refresh()
        }
    }
}
