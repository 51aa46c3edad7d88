/*
 * A process-wide counter starting at 1; getAndIncrement gives concurrent callers distinct values,
 * and nextId() reads the same counter under another name.
 */
package net.mivorio.dev260045.app408352;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out fresh ids for PendingIntent request codes and notifications, unique within the process.
 */
public final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return nextId.getAndIncrement();
    }

    public static int nextId() { return next(); }
}
