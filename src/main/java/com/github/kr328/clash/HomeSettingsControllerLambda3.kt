package com.github.kr328.clash

internal class HomeSettingsControllerLambda3(
    private val controller: HomeSettingsController,
    private val switching_field: Int,
) : (Boolean?) -> Unit {
    override fun invoke(value: Boolean?) {
        // The value is ignored, and every switching_field calls refresh().
        when (switching_field) {
            0 -> controller.refresh()
            else -> controller.refresh()
        }
    }
}
