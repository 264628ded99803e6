/*
 * Tracks which process holds each monitor object and which processes wait for it, acting as a
 * scheduler module over process states. checkProcessCall handles a process's pending
 * MonitorRequest (enter, exit, test, test-and-enter) and sets the process RUNNING unless it has to
 * wait. checkForStoppedProcesses drops finished or stopped processes from the queues, hands a
 * freed monitor to the next waiter, retries processes that are parked until their monitor sequence
 * is free, and then runs deadlock detection. Both public methods are synchronized on the manager,
 * and the detector reads the same monitorWrapMap.
 */
package san.core.fiber.monitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import san.core.Process;
import san.core.fiber.log.FiberLoggerFactory;
import san.core.fiber.monitor.deadlock.DeadlockDetector;
import san.core.fiber.scheduler.ISchedulerModule;

public class MonitorManager implements ISchedulerModule
{
	private static final Logger logger = FiberLoggerFactory.getSchedulerLogger();
	
	/**
	 * Maps each monitor to its wrap; the public methods remove wraps whose queue has become empty.
	 */
	private final Map<Object, MonitorWrap> monitorWrapMap;
	/**
	 * Processes that asked for a monitor of their sequence while another monitor of that sequence
	 * was held; they are retried on each checkForStoppedProcesses.
	 */
	private final List<Process> sequenceProcessList;
	/**
	 * Collects keys to remove after the keySet loop, since removing during the loop would break
	 * the iteration.
	 */
	private final List<Object> monitorToRemoveList;
	private final DeadlockDetector deadlockDetector;

	public MonitorManager() {
		monitorWrapMap = new HashMap<Object, MonitorWrap>();
		sequenceProcessList = new LinkedList<Process>();
		monitorToRemoveList = new ArrayList<Object>();
		deadlockDetector = new DeadlockDetector(monitorWrapMap);
	}

	@Override
	public synchronized void checkForStoppedProcesses() throws MonitorException
	{
		// orderly removal of stopped/finished processes from monitor process queues
		// if there was head process in a queue, unblock next one in queue
		monitorToRemoveList.clear();
		for (Object monitor : monitorWrapMap.keySet()) {
			MonitorWrap monitorWrap = monitorWrapMap.get(monitor);
			// The first process in the queue is the holder; if it finished or stopped, the monitor
			// is freed whatever its count was, so the count is reset rather than decremented.
			boolean isFirst = true;
			boolean unblockNext = false;
			Iterator<Process> iterator = monitorWrap.getProcessIterator();
			while (iterator.hasNext()) {
				Process process = iterator.next();
				switch (process.getState()) {
				case FINISHED:
				case STOPPED:
					iterator.remove();
					if (isFirst) { // if head, requeue next process to again ...
						monitorWrap.resetLockCount();
						unblockNext = true;
						if (logger.isDebugEnabled()) logger.debug(String.format("    MON - process removed from monitor %s, %s", monitor.toString(), process.getDebugInfo()));
					}
					break;
				default:
					if (!isFirst) { // queue processes that are waiting to enter monitor 
						if (logger.isDebugEnabled()) logger.debug(String.format("    MON - waiting on monitor %s, %s", monitor, process.getDebugInfo()));
					}
					break;
				}
				isFirst = false;
			}
			if (monitorWrap.isProcessQueueEmpty()) {
				monitorToRemoveList.add(monitor);
			} else if (unblockNext) { // ... be ready for enter
				monitorWrap.getHeadProcess().setState(Process.State.READY_TO_RUN);
				monitorWrap.incrementLockCount();
			}
		}
		for (Object monitor : monitorToRemoveList) {
			monitorWrapMap.remove(monitor);
		}
		monitorToRemoveList.clear();
		
		// check for blocked process with sequence
		checkForBlockedProcessesWithSequence();
		
		// dead-lock detection
		deadlockDetector.detect();
	}
	
	/**
	 * Free means that every monitor of the sequence is unknown, has an empty queue, or is headed
	 * by this process; a queue headed by anyone else blocks it.
	 */
	private boolean isMonitorSequenceFree(final Process process) {
		if (process.monitorGetSequence() != null) {
			for (Object sequenceMonitor : process.monitorGetSequence()) {
				MonitorWrap sequenceMonitorWrap = monitorWrapMap.get(sequenceMonitor);
				if (sequenceMonitorWrap != null) {
					if (!sequenceMonitorWrap.isProcessQueueEmpty() && !sequenceMonitorWrap.isHeadProcess(process)) { 
						return false;
					}
				}
			}
		}
		return true;
	}
	
	private void checkForBlockedProcessesWithSequence() throws MonitorException {
		Iterator <Process> iterator = sequenceProcessList.iterator();
		while (iterator.hasNext()) {
			Process process = iterator.next();
			// A process stopped or finished while it waited enters nothing; the switch below drops it.
			if (process.getState() != Process.State.FINISHED && process.getState() != Process.State.STOPPED
					&& isMonitorSequenceFree(process)) {
				Object monitor = process.getMonitorRequest().getMonitor();
				MonitorWrap monitorWrap = monitorWrapMap.get(monitor);
				if (monitorWrap == null) {
					monitorWrap = new MonitorWrap(monitor);
					monitorWrapMap.put(monitor, monitorWrap);
				}
				// On true the process holds the monitor and leaves the list; on false it has been
				// appended to the monitor queue but stays listed.
				if (actionEnterWithoutSequence(process, monitorWrap)) {
					process.setState(Process.State.READY_TO_RUN);
					iterator.remove();
				}
			}
			// After a successful entry the state is READY_TO_RUN, so the default branch runs and
			// the iterator is not removed from twice.
			switch (process.getState()) {
			case FINISHED:
			case STOPPED:
				iterator.remove();
				break;
			default:
				if (logger.isDebugEnabled()) logger.debug(String.format("    MON - waiting on monitor sequence, %s", process.getDebugInfo()));
				break;
			}
		}
	}
	
	/**
	 * A monitor that belongs to the process's sequence goes through the sequence check; any other
	 * monitor is entered directly.
	 */
	private boolean actionEnter(final Process process, final MonitorWrap monitorWrap) throws MonitorException {
		if (process.monitorGetSequence() != null) {
			for (Object sequenceMonitor : process.monitorGetSequence()) {
				if (sequenceMonitor.equals(monitorWrap.getMonitor())) {
					return actionEnterWithSequence(process, monitorWrap);
				}
			}
		}
		return actionEnterWithoutSequence(process, monitorWrap);
	}
	
	private boolean actionEnterWithoutSequence(final Process process, final MonitorWrap monitorWrap) throws MonitorException {
		// Guards the invariants: a process waiting in the queue cannot ask again, an empty queue
		// must have count 0, and the count is never negative.
		if ((!monitorWrap.isHeadProcess(process) && monitorWrap.containsProcess(process)) // process should be head process, or not part of queue
				|| (monitorWrap.isProcessQueueEmpty() && monitorWrap.getLockCount() != 0) // monitor with empty queue, should have reset lock count
				|| monitorWrap.getLockCount() < 0) { // lock count cannot be negative
			throw new MonitorException(String.format("Failure when entering monitor %s, %s", monitorWrap.getMonitor().toString(), process.getDebugInfo()));
		}
		// Empty queue: the process becomes holder with count 1. Other head: it is appended and
		// blocks. Same head: reentry, e.g. count 1 becomes 2 and needs two exits.
		if (monitorWrap.isProcessQueueEmpty()) {
			monitorWrap.addProcess(process);
			monitorWrap.incrementLockCount();
		} else if (!monitorWrap.getHeadProcess().equals(process)) {
			monitorWrap.addProcess(process);
			return false; // process enter the queue
		} else {
			monitorWrap.incrementLockCount(); // reenter
		}
		return true; // this process can run now
	}
	
	private boolean actionEnterWithSequence(final Process process, final MonitorWrap monitorWrap) throws MonitorException {
		if (isMonitorSequenceFree(process)) {
			return actionEnterWithoutSequence(process, monitorWrap);
		} else {
			// Nothing is queued on the monitor here; the process waits in sequenceProcessList
			// until checkForBlockedProcessesWithSequence finds its sequence free.
			sequenceProcessList.add(process);
			return false;
		}
	}
	
	private void actionExit(final Process process, final MonitorWrap monitorWrap) throws MonitorException {
		// Only the holder with a positive count may exit; the last exit removes it and passes the
		// monitor to the next waiter with count 1.
		if (monitorWrap.isHeadProcess(process) && !monitorWrap.isProcessQueueEmpty() && monitorWrap.getLockCount() > 0) {
			monitorWrap.decrementLockCount();
			if (monitorWrap.getLockCount() == 0) {
				monitorWrap.removeHeadProcess();
				if (!monitorWrap.isProcessQueueEmpty()) {
					monitorWrap.getHeadProcess().setState(Process.State.READY_TO_RUN);
					monitorWrap.incrementLockCount();
				}
			}
		} else {
			throw new MonitorException(String.format("Failure when leaving monitor %s, %s", monitorWrap.getMonitor().toString(), process.getDebugInfo()));
		}
	}
	
	private void actionTest(final Process process, final MonitorWrap monitorWrap) throws MonitorException {
		// Changes no queue and never blocks; true means the process already holds the monitor or
		// nobody does.
		if (monitorWrap.isHeadProcess(process) || monitorWrap.isProcessQueueEmpty()) {
			process.getInterpretingContext().replaceReturnValue(true);
		} else {
			process.getInterpretingContext().replaceReturnValue(false);
		}
	}
	
	/**
	 * Entry is tried only when a test would give true; a true result may still park the process if
	 * another monitor of its sequence is held elsewhere.
	 */
	private boolean actionTestAndEnter(final Process process, final MonitorWrap monitorWrap) throws MonitorException {
		if (monitorWrap.isHeadProcess(process) || monitorWrap.isProcessQueueEmpty()) {
			process.getInterpretingContext().replaceReturnValue(true);
			return actionEnter(process, monitorWrap);
		} else {
			process.getInterpretingContext().replaceReturnValue(false);
			// process can run (and does not queue)
			return true;
		}
	}
	
	@Override
	public synchronized void checkProcessCall(Process process) throws MonitorException {
		// get monitor request
		MonitorRequest monitorRequest = process.getMonitorRequest();
		// Calls that were already handled are skipped, so repeated checks act on each request
		// once.
		if (!monitorRequest.isNewCall()) {
			return;
		}
		
		// get monitor
		Object monitor = monitorRequest.getMonitor();
		MonitorRequest.Type type = monitorRequest.getType();
			
		// forward process to monitors queue
		boolean unblockProcess = true;
		if (logger.isDebugEnabled()) logger.debug(String.format("    MON - call %s, monitor %s, %s", type.toString(), monitor.toString(), process.getDebugInfo()));
		
		// get wrap
		MonitorWrap monitorWrap;
		if (!monitorWrapMap.containsKey(monitor)) {
			monitorWrap = new MonitorWrap(monitor);
			monitorWrapMap.put(monitor, monitorWrap);			
		} else {
			monitorWrap = monitorWrapMap.get(monitor);
		}
		
		// action
		switch (type) {
		case ENTER:
			unblockProcess = actionEnter(process, monitorWrap);
			break;
		case EXIT:
			actionExit(process, monitorWrap);
			break;
		case TEST:
			actionTest(process, monitorWrap);
			break;
		case TEST_AND_ENTER:
			unblockProcess = actionTestAndEnter(process, monitorWrap);
			break;
		default:
			break;
		}
		
		// cleanup
		if (monitorWrap.isProcessQueueEmpty()) monitorWrapMap.remove(monitor);
		// Clearing the flag lets the process post its next call; setCall throws while the flag is
		// still set.
		monitorRequest.newCallReceived();
		// A waiting process keeps its state until a hand-over in actionExit,
		// checkForStoppedProcesses or the sequence retry sets it READY_TO_RUN.
		if (unblockProcess) {
			process.setState(Process.State.RUNNING);
		}
	}
}
