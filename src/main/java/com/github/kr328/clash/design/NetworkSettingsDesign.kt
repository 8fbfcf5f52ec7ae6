/*
 * Builds the network settings screen from the shared settings layout. Its one list preference
 * reads and writes ServiceStore's tunStackMode.
 */
package com.github.kr328.clash.design

import android.content.Context
import android.view.View
import com.github.kr328.clash.design.preference.SelectableListImpl
import com.github.kr328.clash.design.preference.preferenceScreen
import com.github.kr328.clash.service.store.ServiceStore
import com.kk.beauty.R

/** Network settings (design_settings_common): the tun stack that GameVpnPolicy reads. */
class NetworkSettingsDesign(context: Context, serviceStore: ServiceStore) : Design<Unit>(context) {
    private val binding = settingsCommon(this, R.string.settings_network)

    override val root: View
        get() = binding.root

    init {
        // The three stored values are passed apart from their display labels, which come from the
        // tun_stack_modes resource array.
        preferenceScreen(
            binding.content,
            SelectableListImpl(
                context, serviceStore::tunStackMode, arrayOf("system", "mixed", "gvisor"),
                context.resources.getStringArray(R.array.tun_stack_modes), context.getText(R.string.tun_stack_mode),
            ),
        )
    }
}
