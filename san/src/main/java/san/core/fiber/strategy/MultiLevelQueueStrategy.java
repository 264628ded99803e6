/*
 * Picks processes strictly by priority class, from REAL_TIME down to LOW. It walks the queue in
 * rotation, and each full pass accepts only processes of the current class. When a pass ends and
 * CPUs are still free, the next class is tried.
 */
package san.core.fiber.strategy;

import java.util.Queue;

import san.core.Process;
import san.core.Process.PriorityClass;

public class MultiLevelQueueStrategy extends ISchedulerStrategy {
	/**
	 * The order sets which classes are tried first. priorityClassIndex advances along this array
	 * once per complete pass over the queue.
	 */
	private static final Process.PriorityClass[] PRIORITY_CLASS_ARRAY = {PriorityClass.REAL_TIME, PriorityClass.HIGH, PriorityClass.NORMAL, PriorityClass.LOW};

	public MultiLevelQueueStrategy(int cpuCount, Queue<Process> allProcessQueue) {
		super(cpuCount, allProcessQueue);
	}

	@Override
	protected void reschedule() {
		Process process = null;
		boolean firstIteration = true;
		int priorityClassIndex = 0;
		if(allProcessQueue.size() == 0) {
			return; // no processes
		}
		// The first process is taken out and appended again at the tail. Meeting it a second time
		// marks the end of a full pass.
		Process firstProcess = allProcessQueue.remove();

		while(selectedProcessQueue.size() < cpuCount) {
			if(!firstIteration) {
				process = allProcessQueue.remove();
				allProcessQueue.add(process);
				// Example with two CPUs and ready processes A (HIGH) and B (NORMAL): the REAL_TIME
				// pass selects nothing, the HIGH pass selects A, and the NORMAL pass selects B,
				// which fills both CPUs.
				if(firstProcess == process) {
					if(priorityClassIndex >= PRIORITY_CLASS_ARRAY.length - 1) {
						// we are at the end, stop fibering
						return;
					}
					priorityClassIndex++;
				}
			}
			else {
				process = firstProcess;
				allProcessQueue.add(process);
				firstIteration = false;
			}

			switch(process.getState()) {
			case RUNNING:
			case READY_TO_RUN:
				if(process.getPriorityClass() == PRIORITY_CLASS_ARRAY[priorityClassIndex]) {
					selectedProcessQueue.add(process);
				}
				break;
			default:
				break;
			}
		}
	}

}
