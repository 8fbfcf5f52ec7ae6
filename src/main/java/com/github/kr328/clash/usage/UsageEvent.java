package com.github.kr328.clash.usage;

/** One foreground session: when it started (wall clock) and its id. */
public final class UsageEvent {
    public final long startedAt;
    public final String eventId;

    public UsageEvent(long startedAt, String eventId) {
        this.startedAt = startedAt;
        this.eventId = eventId;
    }
}
