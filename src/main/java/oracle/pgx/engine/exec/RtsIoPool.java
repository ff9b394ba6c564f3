/*
 * Schedules IO-bound tasks on RTS IO scheduling classes and caps concurrent IO sessions. The
 * factory reads the threads per task and the maximum number of concurrent tasks from the scheduler
 * config. It keeps a default class with that thread count and a one-thread "seq-io" class for
 * sequential work. isBusy compares the attached-session count from RtsPool with the configured
 * maximum.
 */
package oracle.pgx.engine.exec;

import com.oracle.rts.IOSchedulingClass;
import com.oracle.rts.IOSchedulingClassBuilder;
import com.oracle.rts.SchedulingClass;

import oracle.pgx.api.PoolType;
import oracle.pgx.api.internal.characteristic.ParallelismCharacteristic;
import oracle.pgx.api.internal.characteristic.TargetPoolCharacteristic;
import oracle.pgx.api.internal.characteristic.WorkloadCharacteristicSet;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.EnterpriseSchedulerConfig;
import oracle.pgx.engine.SessionEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RtsIoPool extends RtsPool {
    private final IOSchedulingClass ioSchedulingClass;
    private final IOSchedulingClass seqSchedulingClass;
    private final int maxNumConcurrentIoTasks;

    private static final Logger LOG = LoggerFactory.getLogger(RtsIoPool.class);

    /**
     * Private: instances come from createRtsIoPool, which derives the default class from config.
     */
    private RtsIoPool(IOSchedulingClass defaultSchedulingClass, int maxNumConcurrentIoTasks, ErrorMessages.OptionalExceptionThrower thrower) {
        super(PoolType.IO_POOL, defaultSchedulingClass, thrower);
        this.ioSchedulingClass = defaultSchedulingClass;
        this.maxNumConcurrentIoTasks = maxNumConcurrentIoTasks;
        this.seqSchedulingClass = new IOSchedulingClassBuilder("seq-io")
                .setThreadsPerJob(1)
                .build();
    }

    /**
     * The Integer config values are unboxed when passed on, so a null value throws
     * NullPointerException.
     */
    static RtsIoPool createRtsIoPool(EnterpriseSchedulerConfig rtsTaskConfig, ErrorMessages.OptionalExceptionThrower thrower) {
        String name = PoolType.IO_POOL.getName();
        Integer numIoThreadsPerTask = rtsTaskConfig.getNumIoThreadsPerTask();
        IOSchedulingClass schedulingClass = createIoSchedulingClass(name, numIoThreadsPerTask);
        Integer maxNumConcurrentIoTasks = rtsTaskConfig.getMaxNumConcurrentIoTasks();
        return new RtsIoPool(schedulingClass, maxNumConcurrentIoTasks, thrower);
    }

    private static IOSchedulingClass createIoSchedulingClass(String name, int ioThreadsPerTask) {
        LOG.debug("Creating {} with threads per job {}", name, ioThreadsPerTask);
        return new IOSchedulingClassBuilder(name).setThreadsPerJob(ioThreadsPerTask).build();
    }

    @Override
    protected PoolType getLegacyTargetPool(WorkloadCharacteristicSet workloadCharacteristics) {
        return PoolType.IO_POOL;
    }

    @Override
    protected SchedulingClass getSchedulingClassFromCharacteristics(WorkloadCharacteristicSet workloadCharacteristics) {
        // The assertion only runs with assertions enabled. Otherwise a set without IO_BOUND still
        // gets a class by the SEQUENTIAL rule below.
        assert workloadCharacteristics.contains(TargetPoolCharacteristic.IO_BOUND) : workloadCharacteristics;
        if (workloadCharacteristics.contains(ParallelismCharacteristic.SEQUENTIAL)) {
            return seqSchedulingClass;
        }
        return ioSchedulingClass;
    }

    /**
     * poolType is ignored. The default class is reused when the session asks for the same thread
     * count. Example: default 4, session 8 builds a new class "env-8"; this happens on every call,
     * because the result is not cached.
     */
    @Override
    protected SchedulingClass getSchedulingClassFromEnvironment(PoolType poolType, SessionEnvironment sessionEnvironment) {
        Integer ioThreadsPerTask = sessionEnvironment.getIoThreadsPerTask();
        if (ioSchedulingClass.getThreadsPerJob() == ioThreadsPerTask) {
            return ioSchedulingClass;
        }
        return createIoSchedulingClass("env-" + ioThreadsPerTask, ioThreadsPerTask);
    }

    /**
     * Example: with a maximum of 2, two attached sessions make the pool busy, even if neither is
     * running an IO task.
     */
    @Override
    public boolean isBusy() {
        return getSessions().size() >= maxNumConcurrentIoTasks;
    }

    @Override
    public IOSchedulingClass getDefaultSchedulingClass() {
        return ioSchedulingClass;
    }
}
