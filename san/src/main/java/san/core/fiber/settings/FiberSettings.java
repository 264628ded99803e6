/*
 * Holds one shared set of fiber runtime settings. Each field starts at its default constant and
 * can be replaced through its setter, which the configuration parser does for attributes it
 * accepts. Callers get the same instance from getInstance, so values set during startup are what
 * later readers see. The setters store any value without checks; range checks happen only in the
 * parser.
 */
package san.core.fiber.settings;

import san.core.fiber.strategy.StrategyManager;

public class FiberSettings {
	private static FiberSettings fiberSettingsSingleton;

	/**
	 * The instance is created on the first call, and that same object is returned afterwards, so
	 * all readers and the parser share one set of values.
	 */
	public static FiberSettings getInstance() {
		if(fiberSettingsSingleton == null) {
			fiberSettingsSingleton = new FiberSettings();
		}
		return fiberSettingsSingleton;
	}

	/**
	 * Computed once when the class loads from the host's processor count; for example, it is 8 on
	 * a machine that reports eight processors.
	 */
	private static final int DEFAULT_VIRTUAL_CPU_COUNT = Runtime.getRuntime().availableProcessors();
	private static final int DEFAULT_MAX_CAPSULES_RUNNING = 4;
	private static final long DEFAULT_SCHEDULER_SLEEP_INTERVAL = 100;
	/**
	 * Taken from StrategyManager, so the default is always a name that isStrategyNameValid and
	 * getStrategy accept.
	 */
	private static final String DEFAULT_SCHEDULER_STRATEGY = StrategyManager.getDefaultStrategyName();
	private static final boolean DEFAULT_DEADLOCK_DETECTOR_ENABLED = true;
	private static final long DEFAULT_DEADLOCK_DETECTOR_SLEEP_INTERVAL = 1000;
	private static final int DEFAULT_FIBER_INFO_HTTP_PORT = 47470;

	private int virtualCPUCount = DEFAULT_VIRTUAL_CPU_COUNT;
	private int maxCapsulesRunning = DEFAULT_MAX_CAPSULES_RUNNING;
	private long schedulerSleepInterval = DEFAULT_SCHEDULER_SLEEP_INTERVAL;
	private String schedulerStrategy = DEFAULT_SCHEDULER_STRATEGY;
	private boolean deadlockDetectorEnabled = DEFAULT_DEADLOCK_DETECTOR_ENABLED;
	private long deadlockDetectorSleepInterval = DEFAULT_DEADLOCK_DETECTOR_SLEEP_INTERVAL;
	private int fiberInfoHttpPort = DEFAULT_FIBER_INFO_HTTP_PORT;
	
	/**
	 * The private constructor makes getInstance the only way to obtain settings, so every caller
	 * sees one shared set of values.
	 */
	private FiberSettings() {
		// Singleton
	}

	
	public int getVirtualCPUCount() {
		return virtualCPUCount;
	}

	/**
	 * The parser has already rejected values below 1 before calling this, but direct callers can
	 * store any int.
	 */
	public void setVirtualCPUCount(int virtualCPUCount) {
		this.virtualCPUCount = virtualCPUCount;
	}

	public int getMaxCapsulesRunning() {
		return maxCapsulesRunning;
	}

	public void setMaxCapsulesRunning(int maxCapsulesRunning) {
		this.maxCapsulesRunning = maxCapsulesRunning;
	}

	public long getSchedulerSleepInterval() {
		return schedulerSleepInterval;
	}

	public void setSchedulerSleepInterval(long schedulerSleepInterval) {
		this.schedulerSleepInterval = schedulerSleepInterval;
	}

	public String getSchedulerStrategy() {
		return schedulerStrategy;
	}

	public void setSchedulerStrategy(String schedulerStrategy) {
		this.schedulerStrategy = schedulerStrategy;
	}

	public boolean isDeadlockDetectorEnabled() {
		return deadlockDetectorEnabled;
	}

	public void setDeadlockDetectorEnabled(boolean deadlockDetectorEnabled) {
		this.deadlockDetectorEnabled = deadlockDetectorEnabled;
	}

	public long getDeadlockDetectorSleepInterval() {
		return deadlockDetectorSleepInterval;
	}

	public void setDeadlockDetectorSleepInterval(long deadlockDetectorSleepInterval) {
		this.deadlockDetectorSleepInterval = deadlockDetectorSleepInterval;
	}

	public int getFiberInfoHttpPort() {
		return fiberInfoHttpPort;
	}

	public void setFiberInfoHttpPort(int fiberInfoHttpPort) {
		this.fiberInfoHttpPort = fiberInfoHttpPort;
	}

}
