/*
 * Stand-in for the native resource scheduler, which cannot be had: a cap limits how many threads the jobs of the
 * classes using it run on at the same time. Each job here runs on one thread, so a cap of n slots runs at most n
 * jobs at once.
 */
package com.oracle.rts;

/**
 * A limit on the threads used by the jobs of the scheduling classes sharing this cap.
 */
public final class SchedulingCap {

    private final String name;
    private final int numSlots;
    /** Slots in use; guarded by the {@link RTS} class lock. */
    private int used;

    public SchedulingCap(String name, int numSlots) {
        this.name = name;
        this.numSlots = numSlots;
    }

    public int getNumSlots() {
        return numSlots;
    }

    boolean tryAcquire() {
        if (used >= numSlots) {
            return false;
        }
        used++;
        return true;
    }

    void release() {
        used--;
    }

    @Override
    public String toString() {
        return name + "[" + numSlots + " slots]";
    }
}
