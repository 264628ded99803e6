package san.core.fiber.strategy;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.log4j.Logger;

import san.core.Process;
import san.core.fiber.log.FiberLoggerFactory;

/**
 * A strategy base class. Only the R E S C H E D U L E D PART IS IMPLEMENTED BY USER.
 */
public abstract class ISchedulerStrategy {
	private static final Logger logger = FiberLoggerFactory.getSchedulerLogger();

	protected final int cpuCount;
	protected final Queue<Process> allProcessQueue;
	protected final Queue<Process> selectedProcessQueue;
	private final Process[] previousProcessArray;
	private final Process[] optimalizedProcessArray;
	private final Process[] emptyProcessArray;

	/**
	 * @param allProcessQueue is a complete queue of processes to select. Value is given as parameter at non-implemented part.
	 * Strategy selects max cpuCount processes and puts them into {@link #selectedProcessQueue}.
	 */
	public ISchedulerStrategy(int cpuCount, Queue<Process> allProcessQueue) {
		// The three arrays have one slot per CPU index 0..cpuCount-1. emptyProcessArray is never
		// written and stays all null; it is used only to reset optimalizedProcessArray.
		this.cpuCount = cpuCount;
		this.allProcessQueue = allProcessQueue;
		this.selectedProcessQueue = new LinkedList<>();
		this.previousProcessArray = new Process[cpuCount];
		this.optimalizedProcessArray = new Process[cpuCount];
		this.emptyProcessArray = new Process[cpuCount];
	}

	/**
	 * This is an implementation of scheduling algorithm. It must be filled with user code.
	 */
	protected abstract void reschedule();


	/**
	 * Optimaliszes the cpuIndex value to avoid CPU core changing
	 */
	private void optimalize() {
		// round 1 - same cpuIndex
		Iterator<Process> iterator = selectedProcessQueue.iterator();
		// Round 1: a process that held slot i in the previous plan gets slot i again. Its cpuIndex
		// already equals i from that plan.
		while(iterator.hasNext()) {
			Process process = iterator.next();
			for(int i = 0; i < cpuCount; i++) {
				if(previousProcessArray[i] == process) {
					optimalizedProcessArray[i] = process;
					iterator.remove();
					break;
				}
			}
		}
		// round 2 - free cpuIndex
		iterator = selectedProcessQueue.iterator();
		// Round 2: a process takes the slot named by its own cpuIndex if that slot is still free.
		// This assumes getCpuIndex() is within 0..cpuCount-1.
		while(iterator.hasNext()) {
			Process process = iterator.next();
			if(optimalizedProcessArray[process.getCpuIndex()] == null) {
				optimalizedProcessArray[process.getCpuIndex()] = process;
				iterator.remove();
			}
		}
		// round 3 - add it anywhere
		int optimalizedIndex = 0;
		// Round 3: remaining processes fill the lowest free slots, and their cpuIndex is
		// rewritten. The inner scan cannot pass the end because rescheduleCall allows at most
		// cpuCount selections. For example, with 4 CPUs, slots [A,null,B,null] and C, D left, C
		// goes to 1 and D to 3.
		while(!selectedProcessQueue.isEmpty()) {
			while(optimalizedProcessArray[optimalizedIndex] != null) {
				optimalizedIndex++;
			}
			Process process = selectedProcessQueue.remove();
			process.setCpuIndex(optimalizedIndex);
			optimalizedProcessArray[optimalizedIndex] = process;
		}
	}

	/**
	 * Method must be called by the scheduler after {@link #allProcessQueue} is refreshed. We implement this part.
	 * @throws StrategyException
	 */
	public final void rescheduleCall() throws StrategyException {
		// The strategy always starts from an empty selection.
		selectedProcessQueue.clear();
		reschedule();
		// Both checks must run before optimalize(). More than cpuCount processes would run round 3
		// past the array end, and a null would fail at getCpuIndex().
		if(selectedProcessQueue.size() > cpuCount) {
			throw new StrategyException(String.format("Strategy selected more processes than we have CPUs"));
		}
		for(Process process : selectedProcessQueue) {
			if(process == null) {
				throw new StrategyException(String.format("Strategy selected null process"));
			}
		}

		// optimalizace schedule planu
		System.arraycopy(emptyProcessArray, 0, optimalizedProcessArray, 0, cpuCount);
		// optimalizedProcessArray has just been reset to all null. The finished plan is then
		// copied to previousProcessArray so that round 1 of the next call can keep processes on
		// their cores.
		optimalize();
		System.arraycopy(optimalizedProcessArray, 0, previousProcessArray, 0, cpuCount);

		if(logger.isDebugEnabled()) {
			logger.debug(String.format("SCH - schedule plan:"));
			for(int i = 0; i < cpuCount; i++) {
				if(optimalizedProcessArray[i] != null) {
					logger.debug(String.format("        * CPU %d, %s", i, optimalizedProcessArray[i].getDebugInfo()));
				}
				else {
					logger.debug(String.format("        * CPU %d, idle", i));
				}
			}
		}
	}

	/**
	 *
	 * @param cpuIndex
	 * @return selected process, if this cpu is empty, return null. Scheduler calls this method when needs to know the current process at the cpu.
	 * @throws StrategyException
	 */
	public Process getSelectedProcess(int cpuIndex) throws StrategyException {
		Process process = optimalizedProcessArray[cpuIndex]; // null je normal, rika ze CPU je aktualne neaktivni
		if(process == null) {
			return null;
		}
		// The planned slot and the process's stored cpuIndex must agree.
		if(cpuIndex != process.getCpuIndex()) {
			throw new StrategyException(String.format("Strategy selected wrong CPU index"));
		}
		return process;
	}

}
