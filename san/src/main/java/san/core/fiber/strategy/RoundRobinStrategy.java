/*
 * Selects running or ready processes in queue order, up to one per CPU, and moves each visited
 * process to the tail of the queue. Because of that move, the next call starts where this one
 * stopped.
 */
package san.core.fiber.strategy;

import java.util.Queue;

import san.core.Process;

public class RoundRobinStrategy extends ISchedulerStrategy {

	public RoundRobinStrategy(int cpuCount, Queue<Process> allProcessQueue) {
		super(cpuCount, allProcessQueue);
	}

	@Override
	protected void reschedule() {
		Process process = null;
		boolean firstIteration = true;
		if(allProcessQueue.size() == 0) {
			return; // no processes
		}
		// Example with queue [A, B, C], two CPUs and all processes ready: A is selected and the
		// queue becomes [B, C, A]; B is selected and it becomes [C, A, B]. The next call therefore
		// begins with C.
		Process firstProcess = allProcessQueue.remove();

		while(selectedProcessQueue.size() < cpuCount) {
			if(!firstIteration) {
				process = allProcessQueue.remove();
				allProcessQueue.add(process);
				// Seeing the first process again means every process has been visited once, so
				// fewer processes than CPUs may be selected.
				if(firstProcess == process) {
					// we are at the end, stop fibering
					return;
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
				selectedProcessQueue.add(process);
				break;
			default:
				break;
			}
		}
	}

}
