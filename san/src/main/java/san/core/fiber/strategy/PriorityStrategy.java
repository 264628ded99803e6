/*
 * For each CPU in turn, scans the whole queue for the eligible process with the lowest priority
 * number not yet chosen. It stops early when no eligible process is left.
 */
package san.core.fiber.strategy;

import java.util.Queue;

import san.core.Process;

public class PriorityStrategy extends ISchedulerStrategy {

	public PriorityStrategy(int cpuCount, Queue<Process> allProcessQueue) {
		super(cpuCount, allProcessQueue);
	}

	@Override
	protected void reschedule() {
		selectedProcessQueue.clear();
		for(int i = 0; i < cpuCount; i++) {
			Process bestProcess = null;
			long bestPriorityNumber = Long.MAX_VALUE;

			for(Process process : allProcessQueue) {
				switch(process.getState()) {
				case RUNNING:
				case READY_TO_RUN:
					// The ">=" means that on a tie the process seen first in queue order wins.
					// With numbers 5, 2 and 2, the passes pick the first 2, then the second 2,
					// then 5.
					if(bestProcess != null && process.getPriorityNumber() >= bestPriorityNumber) {
						continue;
					}
					// Skipping processes that are already selected keeps a process from being
					// picked for two CPUs.
					if(selectedProcessQueue.contains(process)) {
						continue;
					}
					bestProcess = process;
					bestPriorityNumber = process.getPriorityNumber();
					break;
				default:
					break;
				}
			}
			if(bestProcess == null) {
				break; // no more processes to run
			}
			selectedProcessQueue.add(bestProcess);
		}
	}

}
