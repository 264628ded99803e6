/*
 * Maps strategy names to the four strategy classes, using each class's simple name and ignoring
 * case. isStrategyNameValid is used to check configuration text, and getStrategy builds the
 * scheduler from a name. Both methods test the same four names in the same order, so a name
 * accepted by one is resolved by the other.
 */
package san.core.fiber.strategy;

import java.util.Queue;

import san.core.Process;

public class StrategyManager {

	public static String getDefaultStrategyName() {
		return PriorityStrategy.class.getSimpleName();
	}
	
	/**
	 * Calls a method on strategyName, so the name must not be null. The parser passes only
	 * non-null values.
	 */
	public static boolean isStrategyNameValid(String strategyName) {
		if(strategyName.equalsIgnoreCase(RoundRobinStrategy.class.getSimpleName())) {
			return true;
		}
		if(strategyName.equalsIgnoreCase(MultiLevelQueueStrategy.class.getSimpleName())) {
			return true;
		}
		if(strategyName.equalsIgnoreCase(PriorityStrategy.class.getSimpleName())) {
			return true;
		}
		if(strategyName.equalsIgnoreCase(LoteryStrategy.class.getSimpleName())) {
			return true;
		}
		return false;
	}

	/**
	 * Each call returns a new strategy instance bound to the given queue and CPU count. The
	 * strategy keeps its own per-CPU arrays sized by cpuCount.
	 */
	public static ISchedulerStrategy getStrategy(String strategyName, int cpuCount, Queue<Process> allProcessQueue) throws StrategyException {
		if(strategyName.equalsIgnoreCase(RoundRobinStrategy.class.getSimpleName())) {
			return new RoundRobinStrategy(cpuCount, allProcessQueue);
		}
		if(strategyName.equalsIgnoreCase(MultiLevelQueueStrategy.class.getSimpleName())) {
			return new MultiLevelQueueStrategy(cpuCount, allProcessQueue);
		}
		if(strategyName.equalsIgnoreCase(PriorityStrategy.class.getSimpleName())) {
			return new PriorityStrategy(cpuCount, allProcessQueue);
		}
		if(strategyName.equalsIgnoreCase(LoteryStrategy.class.getSimpleName())) {
			return new LoteryStrategy(cpuCount, allProcessQueue);
		}
		// Reached only for a name that matches none of the four classes, for example a typo that
		// bypassed isStrategyNameValid.
		throw new StrategyException("Selected scheduler strategy not found");
	}

}
