/*
 * Stand-in for the native resource scheduler, which cannot be had: the scheduling class a job runs in.
 */
package com.oracle.rts;

/**
 * A class of jobs that share scheduling settings.
 */
public abstract class SchedulingClass {

    private final String name;

    SchedulingClass(String name) {
        this.name = name;
    }

    /**
     * @return the cap the jobs of this class run within, or null if they are not capped
     */
    SchedulingCap getCap() {
        return null;
    }

    /**
     * @return the priority of the jobs of this class; waiting jobs of a higher priority start first
     */
    int getPriority() {
        return 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
