package com.github.kr328.clash.remote;

import java.util.UUID;

public interface Broadcasts$Observer {
    /**
     * Profile update results are reported by the profile's UUID.
     */
    void onProfileUpdateCompleted(UUID uuid);

    void onProfileUpdateFailed(UUID uuid, String str);

    void onStopped(String str);
}
