/*
 * Stand-in for the native resource scheduler, which cannot be had: builds a class of CPU-bound jobs.
 */
package com.oracle.rts;

/**
 * Builds a {@link CPUSchedulingClass}; without a cap, its jobs start at once.
 */
public final class CPUSchedulingClassBuilder {

    private final String name;
    private int priority;
    private SchedulingCap schedulingCap;

    public CPUSchedulingClassBuilder(String name) {
        this.name = name;
    }

    /**
     * The share of processor time the class gets against other classes; the stand-in runs jobs on plain threads and
     * leaves that sharing to the operating system, so the weight has no effect.
     */
    public CPUSchedulingClassBuilder setWeight(int weight) {
        return this;
    }

    public CPUSchedulingClassBuilder setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public CPUSchedulingClassBuilder setSchedulingCap(SchedulingCap schedulingCap) {
        this.schedulingCap = schedulingCap;
        return this;
    }

    public CPUSchedulingClass build() {
        return new CPUSchedulingClass(name, priority, schedulingCap);
    }
}
