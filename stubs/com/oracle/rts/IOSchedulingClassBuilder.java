/*
 * Stand-in for the native resource scheduler, which cannot be had: builds a class of IO-bound jobs.
 */
package com.oracle.rts;

/**
 * Builds an {@link IOSchedulingClass}; its jobs use one thread unless set otherwise.
 */
public final class IOSchedulingClassBuilder {

    private final String name;
    private int threadsPerJob = 1;

    public IOSchedulingClassBuilder(String name) {
        this.name = name;
    }

    public IOSchedulingClassBuilder setThreadsPerJob(int threadsPerJob) {
        this.threadsPerJob = threadsPerJob;
        return this;
    }

    public IOSchedulingClass build() {
        return new IOSchedulingClass(name, threadsPerJob);
    }
}
