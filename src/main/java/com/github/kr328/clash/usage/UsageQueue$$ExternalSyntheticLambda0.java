package com.github.kr328.clash.usage;

import kotlin.jvm.functions.Function1;

public final class UsageQueue$$ExternalSyntheticLambda0 implements Function1 {
    public final long referenceTime;

    public UsageQueue$$ExternalSyntheticLambda0(long referenceTime) {
        this.referenceTime = referenceTime;
    }

    @Override
    public final Object invoke(Object object) {
        // Returns true for events to discard; both bounds are exclusive, so an event exactly 7
        // days old is kept.
        UsageEvent it = (UsageEvent) object;
        long t = it.startedAt;
        // Stale: older than 7 days or more than 5 minutes in the future
        boolean stale = t < this.referenceTime - 604800000L || t > this.referenceTime + 300000;
        return stale;
    }
}
