package com.github.kr328.clash.service.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.view.MenuHostHelper;

import com.github.kr328.clash.service.store.ServiceStore;
import com.google.android.gms.tasks.zza;
import com.google.android.gms.tasks.zzr;
import com.google.android.gms.tasks.zzs;

import kotlin.text.StringsKt__StringsJVMKt;

public abstract class GameVpnPolicy {
    /**
     * While the V3 flag is unset, any mode other than system or mixed, including null, becomes
     * system; both flags are then set. Later calls only rewrite gvisor to system.
     */
    public static void configure(Context context) {
        ServiceStore store = new ServiceStore(context);
        zzr gameNetworkPolicyV3 = store.gameNetworkPolicyV3$delegate;
        boolean migrated = (Boolean) gameNetworkPolicyV3.getValue();
        if (!migrated) {
            String tunStackMode = store.getTunStackMode();
            if (!StringsKt__StringsJVMKt.equals(tunStackMode, "system")
                    && !StringsKt__StringsJVMKt.equals(store.getTunStackMode(), "mixed")) {
                putTunStackMode(store, "system");
            }
            store.gameNetworkPolicyV2$delegate.setValue(Boolean.TRUE);
            gameNetworkPolicyV3.setValue(Boolean.TRUE);
            return;
        }
        if (StringsKt__StringsJVMKt.equals(store.getTunStackMode(), "gvisor")) {
            putTunStackMode(store, "system");
        }
    }

    // Writes the tun stack mode straight into the store's shared preferences
    private static void putTunStackMode(ServiceStore store, String mode) {
        MenuHostHelper tunStackMode = store.tunStackMode$delegate;
        zza preferences = (zza) ((zzs) tunStackMode.mOnInvalidateMenuCallback).zza;
        String key = (String) tunStackMode.mMenuProviders;
        SharedPreferences.Editor editor = ((SharedPreferences) preferences.zza).edit();
        editor.putString(key, mode);
        // apply() writes asynchronously, so the new mode may not be on disk yet when configure
        // returns.
        editor.apply();
    }
}
