/*
 * Runs a one-time migration of the stored tun stack mode. On the first call, any mode other than
 * system or mixed becomes system and both policy flags are set; on later calls only gvisor is
 * switched back to system.
 */
package com.github.kr328.clash.service.util;

import android.content.Context;

import com.github.kr328.clash.service.store.ServiceStore;

import kotlin.text.StringsKt;

public abstract class GameVpnPolicy {
    public static void configure(Context context) {
        ServiceStore store = new ServiceStore(context);
        boolean migrated = store.getGameNetworkPolicyV3();
        if (!migrated) {
            String tunStackMode = store.getTunStackMode();
            // With ignoreCase false this is a null-safe exact compare, so a null stored mode is
            // also reset to system.
            if (!StringsKt.equals(tunStackMode, "system", false)
                    && !StringsKt.equals(store.getTunStackMode(), "mixed", false)) {
                putTunStackMode(store, "system");
            }
            store.setGameNetworkPolicyV2(true);
            // Setting V3 marks the migration done, so later calls skip this branch.
            store.setGameNetworkPolicyV3(true);
            return;
        }
        if (StringsKt.equals(store.getTunStackMode(), "gvisor", false)) {
            putTunStackMode(store, "system");
        }
    }

    // Writes the tun stack mode into the store's shared preferences
    private static void putTunStackMode(ServiceStore store, String mode) {
        store.setTunStackMode(mode);
    }
}
