package com.github.kr328.clash.servers;

public final class OverlayLifetimePolicy {
    public final long startedAtMs;
    public long nextAttachAtMs;
    public int attachFailures;
    public Long stoppedSinceMs;
    public int stoppedSamples;

    public OverlayLifetimePolicy(long startedAtMs) {
        this.startedAtMs = startedAtMs;
    }

    public void attachmentResult(long nowMs, boolean attached) {
        if (attached) {
            attachFailures = 0;
            nextAttachAtMs = nowMs + 1000L;
            return;
        }
        // exponential backoff from 2 s, capped at 30 s
        attachFailures = Math.min(5, attachFailures + 1);
        long backoff = 2000L * (1L << (attachFailures - 1));
        nextAttachAtMs = nowMs + Math.min(30_000L, backoff);
    }
}
