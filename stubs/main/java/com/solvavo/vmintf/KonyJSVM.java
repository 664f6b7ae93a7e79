// Stand-in for the app runtime that loads this module (a host program that can't be had here):
// its JavaScript VM, with only the members the module calls.
package com.solvavo.vmintf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class KonyJSVM {
    private static final AtomicLong lastHandle = new AtomicLong();
    private static final Map<Long, Long> persistents = new ConcurrentHashMap<Long, Long>();

    /** Keeps the JavaScript object alive and hands out a non-zero handle to it. */
    public static long createPersistent(long objectRef) {
        long handle = lastHandle.incrementAndGet();
        persistents.put(handle, objectRef);
        return handle;
    }

    public static void disposePersistent(long handle) {
        persistents.remove(handle);
    }
}
