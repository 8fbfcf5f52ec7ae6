package com.github.kr328.clash.usage;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AppUsageReporter {
    public static final AtomicBoolean installed;

    static {
        // Starts false and is shared across threads, so update it atomically.
        installed = new AtomicBoolean(false);
    }
}
