/*
 * Plain holder of six mutable public pacing fields, with no methods of its own.
 */
package com.github.kr328.clash.servers;

public final class LuaOverlayDataPacer {
    public long intervalMs;

    public long networkRestMs;

    public int busyStreak;

    public int waitingStreak;

    public int busyPhase;

    public long processingBudgetMs;
}
