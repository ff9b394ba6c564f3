/*
 * Stand-in for the native resource scheduler, which cannot be had: a class of CPU-bound jobs.
 */
package com.oracle.rts;

/**
 * CPU-bound jobs with a priority and the cap they run within.
 */
public final class CPUSchedulingClass extends SchedulingClass {

    private final int priority;
    private final SchedulingCap schedulingCap;

    CPUSchedulingClass(String name, int priority, SchedulingCap schedulingCap) {
        super(name);
        this.priority = priority;
        this.schedulingCap = schedulingCap;
    }

    public SchedulingCap getSchedulingCap() {
        return schedulingCap;
    }

    @Override
    SchedulingCap getCap() {
        return schedulingCap;
    }

    @Override
    int getPriority() {
        return priority;
    }
}
