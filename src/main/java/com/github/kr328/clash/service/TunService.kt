package com.github.kr328.clash.service

import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.github.kr328.clash.SharedCallback
import com.github.kr328.clash.service.util.GameVpnPolicy
import java.net.InetAddress

/** The VPN service: its interface, and the local packet engine run by its configuration module. */
class TunService : VpnService() {
    var reason: String? = null
    private var tun: ParcelFileDescriptor? = null
    private lateinit var modules: ServiceModules
    private val network = object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) {
            modules.configuration.physicalNetworkLoss.trySend(Unit)
        }
    }

    override fun onCreate() {
        super.onCreate()
        GameVpnPolicy.configure(this)
        modules = ServiceModules(this) { SharedCallback(13, this).invoke(it) }
        tun = Builder()
            .setSession("NT")
            .addAddress(InetAddress.getByName("172.19.0.1"), 30)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .establish()
        getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(network)
        modules.start()
    }

    override fun onDestroy() {
        runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(network) }
        modules.stop(reason)
        tun?.close()
        super.onDestroy()
    }
}
