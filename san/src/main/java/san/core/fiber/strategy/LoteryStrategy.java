/*
 * Picks running or ready processes in random order, up to one per CPU, by shuffling the shared
 * process queue and taking eligible processes from the front.
 */
package san.core.fiber.strategy;

import java.util.Collections;
import java.util.List;
import java.util.Queue;

import san.core.Process;

public class LoteryStrategy extends ISchedulerStrategy {

	public LoteryStrategy(int cpuCount, Queue<Process> allProcessQueue) {
		super(cpuCount, allProcessQueue);
	}

	@Override
	protected void reschedule() {
		// Shuffles the shared queue in place, so the queue passed to the constructor must also
		// implement List.
		Collections.shuffle((List<?>) allProcessQueue);
		for(Process process : allProcessQueue) {
			switch(process.getState()) {
			case RUNNING:
			case READY_TO_RUN:
				selectedProcessQueue.add(process);
				break;
			default:
				break;
			}
			// The loop stops once every CPU has a process, so later entries are never looked at.
			if(selectedProcessQueue.size() >= cpuCount) {
				break;
			}
		}
	}

}
