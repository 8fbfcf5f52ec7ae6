package com.github.kr328.clash.servers;

public final class OverlayFramePacer {
    public int lightFrames;
    public double meanDrawNanos;
    public int severeFrames;
    public int slowFrames;
    public final long requestedIntervalNanos = 16_666_666L;
    public long preferredIntervalNanos = requestedIntervalNanos;
    public double displayRefreshRate = 60d;
    public boolean displayActive = true;
    public volatile long intervalNanos = requestedIntervalNanos;
    public long nextFrame = Long.MIN_VALUE;
}
