/*
 * Read-only view of runtime statistics: started, finished and failed counts per process kind,
 * startup and run time, CPU counts and scheduler and deadlock-detector settings, which FiberInfo
 * implements and the HTTP monitor page renders.
 */
package san.core.fiber.api;

public interface IInfoAPI {

    public int getApplicationsStartedCount();
    public int getApplicationsFinishedCount();
    public int getApplicationsFailedCount();
    public int getCapsulesStartedCount();
    public int getCapsulesFinishedCount();
    public int getCapsulesFailedCount();
    public int getSpecialCallStartedCount();
    public int getSpecialCallFinishedCount();
    public int getSpecialCallFailedCount();
    public String getStartupTime();
    public String getRunTime();
    public int getPhysicalCPUCount();
    public int getVirtualCPUCount();
    public int getMaxCapsulesRunning();
    public long getSchedulerSleepInterval();
    public String getSchedulerStrategy();
    public boolean isDeadlockDetectorEnabled();
    public long getDeadlockDetectorSleepInterval();
}
