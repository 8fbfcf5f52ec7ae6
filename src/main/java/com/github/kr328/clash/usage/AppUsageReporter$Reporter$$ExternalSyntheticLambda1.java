package com.github.kr328.clash.usage;

import java.util.concurrent.ThreadFactory;

public final class AppUsageReporter$Reporter$$ExternalSyntheticLambda1 implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable r) {
        // Daemon thread, so it never keeps the process alive; lowest priority lets other work go
        // first.
        Thread t = new Thread(r, "NT-usage");
        t.setDaemon(true);
        t.setPriority(1);
        return t;
    }
}
