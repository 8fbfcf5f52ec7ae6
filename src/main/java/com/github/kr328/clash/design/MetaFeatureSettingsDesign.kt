/*
 * Shows the meta-feature settings layout, bound to this design, which can post ResetOverride and
 * ask the user to confirm before a reset.
 */
package com.github.kr328.clash.design

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.github.kr328.clash.design.databinding.DesignSettingsMetaFeatureBinding
import com.github.kr328.clash.design.util.root

/** Meta-feature settings (design_settings_meta_feature): its clear button resets the override. */
class MetaFeatureSettingsDesign(context: Context) : Design<MetaFeatureSettingsDesign.Request>(context) {
    enum class Request {
        ResetOverride
    }

    private val binding = DesignSettingsMetaFeatureBinding.inflate(LayoutInflater.from(context), context.root, false)

    override val root: View
        get() = binding.root

    init {
        binding.setSelf(this)
    }

    /**
     * Suspends until the shared dialog closes, and is false unless the user pressed OK.
     */
    suspend fun requestResetConfirm(): Boolean = confirmResetOverride(context)
}
