package com.github.kr328.clash.service.store

import android.content.Context
import com.github.kr328.clash.common.store.Store
import com.github.kr328.clash.common.store.asStoreProvider
import java.util.UUID

class ServiceStore(context: Context) {
    private val store = Store(
        context.getSharedPreferences("service", Context.MODE_PRIVATE).asStoreProvider(),
    )

    private var activeProfileText: String? by store.string(key = "active_profile", defaultValue = null)

    var activeProfile: UUID?
        get() = activeProfileText?.let(UUID::fromString)
        set(value) {
            activeProfileText = value?.toString()
        }

    /** "system", "mixed" or "gvisor"; null until chosen. */
    var tunStackMode: String? by store.string(key = "tun_stack_mode", defaultValue = null)

    var gameNetworkPolicyV2: Boolean by store.boolean(key = "game_network_policy_v2", defaultValue = false)

    var gameNetworkPolicyV3: Boolean by store.boolean(key = "game_network_policy_v3", defaultValue = false)
}
