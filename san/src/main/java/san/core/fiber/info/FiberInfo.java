/*
 * Collects runtime statistics for the info monitor: started, finished and failed counters raised
 * by the increment methods according to a Process's type, plus startup time, CPU counts and
 * scheduler settings captured once at construction. Getters return these values, and getRunTime
 * derives elapsed time from the construction moment on each call, so only it and the counters
 * change after construction.
 */
package san.core.fiber.info;

import java.text.SimpleDateFormat;
import java.util.Date;

import san.core.Process;
import san.core.fiber.api.IInfoAPI;
import san.core.fiber.settings.FiberSettings;

public class FiberInfo implements IInfoAPI {

    /**
     * Counters start at zero and are changed only by the increment methods; volatile so getters on
     * another thread see the latest written value.
     */
    private volatile int applicationsStartedCount;
    private volatile int applicationsFinishedCount;
    private volatile int applicationsFailedCount;
    private volatile int capsulesStartedCount;
    private volatile int capsulesFinishedCount;
    private volatile int capsulesFailedCount;
    private volatile int specialCallStartedCount;
    private volatile int specialCallFinishedCount;
    private volatile int specialCallFailedCount;
    /**
     * These values are read once at construction; the getters never consult FiberSettings again.
     */
    private final String startupTime;
    /**
     * Epoch milliseconds at construction, the base that getRunTime subtracts from the current
     * time.
     */
    private final long startupTimeMilis;
    private final int physicalCPUCount;
    private final int virtualCPUCount;
    private final int maxCapsulesRunning;
    private final long schedulerSleepInterval;
    private final String schedulerStrategy;
    private final boolean deadlockDetectorEnabled;
    private final long deadlockDetectorSleepInterval;

    public FiberInfo() {
        FiberSettings fiberSettings = FiberSettings.getInstance();
        applicationsStartedCount = 0;
        applicationsFinishedCount = 0;
        applicationsFailedCount = 0;
        capsulesStartedCount = 0;
        capsulesFinishedCount = 0;
        capsulesFailedCount = 0;
        specialCallStartedCount = 0;
        specialCallFinishedCount = 0;
        specialCallFailedCount = 0;
        // Formatted in the JVM default time zone as day.month.year with a 24-hour clock.
        startupTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date());
        startupTimeMilis = System.currentTimeMillis();
        // Processors available to this JVM, which can be fewer than the machine has.
        physicalCPUCount = Runtime.getRuntime().availableProcessors();
        virtualCPUCount = fiberSettings.getVirtualCPUCount();
        maxCapsulesRunning = fiberSettings.getMaxCapsulesRunning();
        schedulerSleepInterval = fiberSettings.getSchedulerSleepInterval();
        schedulerStrategy = fiberSettings.getSchedulerStrategy();
        deadlockDetectorEnabled = fiberSettings.isDeadlockDetectorEnabled();
        deadlockDetectorSleepInterval = fiberSettings.getDeadlockDetectorSleepInterval();
    }

    /**
     * Picks the counter from the process type: APPLICATION, CAPSULE and SPECIAL_CALL each have
     * their own counter, and the finished and failed methods below use the same mapping.
     */
    public void incrementStartedCount (Process process) {
        switch (process.getType()) {
            case APPLICATION:
                applicationsStartedCount++;
                break;
            case CAPSULE:
                capsulesStartedCount++;
                break;
            case SPECIAL_CALL:
                specialCallStartedCount++;
                break;
        }
    }

    public void incrementFinishedCount (Process process) {
        switch (process.getType()) {
            case APPLICATION:
                applicationsFinishedCount++;
                break;
            case CAPSULE:
                capsulesFinishedCount++;
                break;
            case SPECIAL_CALL:
                specialCallFinishedCount++;
                break;
        }
    }

    public void incrementFailedCount (Process process) {
        switch (process.getType()) {
            case APPLICATION:
                applicationsFailedCount++;
                break;
            case CAPSULE:
                capsulesFailedCount++;
                break;
            case SPECIAL_CALL:
                specialCallFailedCount++;
                break;
        }
    }

    @Override
    public int getApplicationsStartedCount() {
        return applicationsStartedCount;
    }

    @Override
    public int getApplicationsFinishedCount() {
        return applicationsFinishedCount;
    }

    @Override
    public int getApplicationsFailedCount() {
        return applicationsFailedCount;
    }

    @Override
    public int getCapsulesStartedCount() {
        return capsulesStartedCount;
    }

    @Override
    public int getCapsulesFinishedCount() {
        return capsulesFinishedCount;
    }

    @Override
    public int getCapsulesFailedCount() {
        return capsulesFailedCount;
    }

    @Override
    public int getSpecialCallStartedCount() {
        return specialCallStartedCount;
    }

    @Override
    public int getSpecialCallFinishedCount() {
        return specialCallFinishedCount;
    }

    @Override
    public int getSpecialCallFailedCount() {
        return specialCallFailedCount;
    }

    @Override
    public String getStartupTime() {
        return startupTime;
    }

    @Override
    public String getRunTime() {
        // Splits elapsed milliseconds into units by successive division; 3,725,000 ms gives 3725
        // s, then 5 s and 62 min, then 2 min and 1 h, with 0 days.
        long runTime = System.currentTimeMillis() - startupTimeMilis;
        runTime /= 1000;
        long seconds = runTime % 60;
        runTime /= 60;
        long minutes = runTime % 60;
        runTime /= 60;
        long hours = runTime % 24;
        runTime /= 24;
        long days = runTime;
        // Leading zero units are dropped, so 3,725,000 ms prints "01 hours, 02 minutes, 05
        // seconds"; days are unpadded, as in "1 days, 01 hours, 01 minutes, 01 seconds" for 90,061
        // s.
        if (days == 0 && hours == 0 && minutes == 0) {
            return String.format("%02d seconds", seconds);
        } else if (days == 0 && hours == 0) {
            return String.format("%02d minutes, %02d seconds", minutes, seconds);
        } else if (days == 0) {
            return String.format("%02d hours, %02d minutes, %02d seconds", hours, minutes, seconds);
        } else {
            return String.format("%d days, %02d hours, %02d minutes, %02d seconds", days, hours, minutes, seconds);
        }
    }

    @Override
    public int getPhysicalCPUCount() {
        return physicalCPUCount;
    }

    @Override
    public int getVirtualCPUCount() {
        return virtualCPUCount;
    }

    @Override
    public int getMaxCapsulesRunning() {
        return maxCapsulesRunning;
    }

    @Override
    public long getSchedulerSleepInterval() {
        return schedulerSleepInterval;
    }

    @Override
    public String getSchedulerStrategy() {
        return schedulerStrategy;
    }

    @Override
    public boolean isDeadlockDetectorEnabled() {
        return deadlockDetectorEnabled;
    }

    @Override
    public long getDeadlockDetectorSleepInterval() {
        return deadlockDetectorSleepInterval;
    }
}
