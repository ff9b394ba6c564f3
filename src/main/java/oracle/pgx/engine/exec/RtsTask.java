/*
 * Wraps a PGX Task as an RTS Job so it can be submitted under a given scheduling class. The job
 * name is the task's type name. The reported parallelism is read once from the class: threads per
 * job for IO classes, cap slots for CPU classes.
 */
package oracle.pgx.engine.exec;

import com.oracle.rts.CPUSchedulingClass;
import com.oracle.rts.IOSchedulingClass;
import com.oracle.rts.Job;
import com.oracle.rts.SchedulingClass;

public class RtsTask extends Job implements TaskControl {

    private final Runnable runnable;
    private final Integer parallelism;

    public RtsTask(Task<?> task, SchedulingClass schedulingClass) {
        runnable = task;
        parallelism = getConfiguredParallelism(schedulingClass);
        setSchedulingClass(schedulingClass);
        setJobName(task.getType().name());
    }

    /**
     * Example: the "seq-io" class gives 1 and the sequential analysis class gives its single cap
     * slot; any other kind of class gives null.
     */
    private static Integer getConfiguredParallelism(SchedulingClass schedulingClass) {
        if (schedulingClass instanceof IOSchedulingClass) {
            IOSchedulingClass ioSchedulingClass = (IOSchedulingClass) schedulingClass;
            return ioSchedulingClass.getThreadsPerJob();
        } else if (schedulingClass instanceof CPUSchedulingClass) {
            CPUSchedulingClass cpuSchedulingClass = (CPUSchedulingClass) schedulingClass;
            return cpuSchedulingClass.getSchedulingCap().getNumSlots();
        }
        return null;
    }

    /**
     * Runs the wrapped task on whatever thread RTS assigns to this job.
     */
    public void run() {
        runnable.run();
    }

    @Override
    public Integer getParallelism() {
        return parallelism;
    }
}
