package com.github.kr328.clash.remote;

import java.util.UUID;

public interface BroadcastObserver {
    /**
     * Profile update results are reported by the profile's UUID.
     */
    void onProfileUpdateCompleted(UUID uuid);

    void onProfileUpdateFailed(UUID uuid, String reason);

    void onStopped(String reason);
}
