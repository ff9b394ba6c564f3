/*
 * Stand-in for the native resource scheduler, which cannot be had: a class of IO-bound jobs.
 */
package com.oracle.rts;

/**
 * IO-bound jobs and the number of threads each of them may use. They are not capped.
 */
public final class IOSchedulingClass extends SchedulingClass {

    private final int threadsPerJob;

    IOSchedulingClass(String name, int threadsPerJob) {
        super(name);
        this.threadsPerJob = threadsPerJob;
    }

    public int getThreadsPerJob() {
        return threadsPerJob;
    }
}
