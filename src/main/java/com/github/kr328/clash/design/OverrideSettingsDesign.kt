/*
 * Shows the override settings layout, bound to this design, which can post ResetOverride and ask
 * the user to confirm before a reset.
 */
package com.github.kr328.clash.design

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.github.kr328.clash.design.databinding.DesignSettingsOverideBinding
import com.github.kr328.clash.design.util.root

/** Override settings (design_settings_overide): its clear button resets the override. */
class OverrideSettingsDesign(context: Context) : Design<OverrideSettingsDesign.Request>(context) {
    enum class Request {
        ResetOverride
    }

    private val binding = DesignSettingsOverideBinding.inflate(LayoutInflater.from(context), context.root, false)

    override val root: View
        get() = binding.root

    init {
        binding.setSelf(this)
    }

    /**
     * Uses the same dialog as the meta-feature screen and is true only after OK.
     */
    suspend fun requestResetConfirm(): Boolean = confirmResetOverride(context)
}
