/*
 * Stand-in for the platform's id generator: unique numeric ids within the JVM.
 */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public final class ID {

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000L);

    private ID() {
    }

    public static String genStringId() {
        return String.valueOf(NEXT.incrementAndGet());
    }
}
