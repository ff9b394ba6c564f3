/*
 * Stand-in for the native resource scheduler, which cannot be had: a unit of work run by the scheduler on a plain
 * Java thread once its scheduling class's cap has a free slot.
 */
package com.oracle.rts;

/**
 * A job; subclasses give the work in {@link #run()}.
 */
public abstract class Job implements Runnable {

    private SchedulingClass schedulingClass;
    private String jobName;
    private volatile boolean cancelled;

    public void setSchedulingClass(SchedulingClass schedulingClass) {
        this.schedulingClass = schedulingClass;
    }

    public SchedulingClass getSchedulingClass() {
        return schedulingClass;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    /**
     * Hands this job to the scheduler.
     *
     * @throws java.util.concurrent.RejectedExecutionException if the scheduler is shut down
     */
    public void submit() {
        RTS.submit(this);
    }

    /**
     * Cancels this job: a job that has not started yet will not start; a running one is not interrupted.
     */
    public void cancel() {
        cancelled = true;
        RTS.cancel(this);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public String toString() {
        return jobName + " in " + schedulingClass;
    }
}
