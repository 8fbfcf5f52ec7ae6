package com.github.kr328.clash

import com.github.kr328.clash.design.NetworkSettingsDesign
import com.github.kr328.clash.service.store.ServiceStore

/** Network settings: the tun stack mode, kept in ServiceStore. */
class NetworkSettingsActivity : BaseActivity<NetworkSettingsDesign>() {
    override suspend fun main() {
        setContentDesign(NetworkSettingsDesign(this, ServiceStore(this)))
    }
}
