package com.github.kr328.clash.servers;

public final class OverlayDataPacer {
    public long intervalMs;
    public int busyStreak;
    public int busyPhase;
}
