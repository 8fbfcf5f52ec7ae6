package com.github.kr328.clash.servers;

public final class OverlayRuntimeGate {
    // Source value meaning no frame source is active.
    static final int SOURCE_OFF = 1;
    // Source value for which the skeleton flag applies.
    static final int SOURCE_LUA = 3;

    public volatile boolean allowed;
    public volatile boolean radar;
    public volatile int source;
    public volatile int preferredSource;
    public volatile boolean luaSkeleton;
    public long epoch;

    public synchronized void allow(boolean value) {
        boolean changed = allowed != value || (!value && (getFrame() || radar));
        allowed = value;
        if (!value) {
            source = SOURCE_OFF;
            radar = false;
        }
        if (changed) epoch++;
    }

    public synchronized boolean source(int value) {
        if (!allowed) value = SOURCE_OFF;
        if (source == value) return false;
        source = value;
        epoch++;
        return true;
    }

    public synchronized boolean prefer(int value) {
        if (value == SOURCE_OFF) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (preferredSource == value) return false;
        preferredSource = value;
        if (getFrame()) source = value;
        epoch++;
        return true;
    }

    public synchronized boolean radar(boolean value) {
        value = allowed && value;
        if (radar == value) return false;
        radar = value;
        epoch++;
        return true;
    }

    public synchronized OverlayRuntimeGate$Ticket ticket() {
        if (!allowed || (!getFrame() && !radar)) return null;
        return new OverlayRuntimeGate$Ticket(
                epoch,
                source,
                radar,
                source == SOURCE_LUA && luaSkeleton,
                preferredSource
        );
    }

    public synchronized boolean accepts(OverlayRuntimeGate$Ticket ticket) {
        return allowed && (getFrame() || radar) &&
                ticket.epoch == epoch && ticket.source == source &&
                ticket.radar == radar &&
                ticket.includeSkeleton == (source == SOURCE_LUA && luaSkeleton);
    }

    public synchronized long currentEpoch() {
        return epoch;
    }

    public boolean getFrame() {
        return source != SOURCE_OFF;
    }
}
