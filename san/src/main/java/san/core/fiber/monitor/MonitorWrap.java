/*
 * Keeps one monitor's FIFO queue of processes and a reentry lock count. The head of the queue
 * holds the monitor and the rest wait in arrival order. MonitorManager keeps the count at 0 when
 * nobody holds the monitor, and otherwise at the number of unmatched entries by the head.
 */
package san.core.fiber.monitor;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import san.core.Process;

public class MonitorWrap
{
	private final Object monitor;
	private final Queue<Process> processQueue;
	private int lockCount;

	public MonitorWrap(Object aMonitor) {
		monitor = aMonitor;
		processQueue = new LinkedList<Process>();
		lockCount = 0;
	}

	public Object getMonitor() {
		return monitor;
	}

	public Iterable<Process> getProcessIterable() {
		return processQueue;
	}

	public Iterator<Process> getProcessIterator() {
		return processQueue.iterator();
	}

	public Process getHeadProcess() {
		// element() throws NoSuchElementException on an empty queue, so callers check
		// isProcessQueueEmpty first.
		return processQueue.element();
	}

	public Process removeHeadProcess() {
		return processQueue.remove();
	}

	public int getProcessQueueSize() {
		return processQueue.size();
	}

	public boolean isProcessQueueEmpty() {
		return processQueue.isEmpty();
	}

	public boolean containsProcess(final Process process) {
		return processQueue.contains(process);
	}

	public boolean isHeadProcess(final Process process) {
		// An empty queue gives false instead of the exception element() would throw.
		return processQueue.isEmpty() ? false : processQueue.element().equals(process);
	}

	public void addProcess(final Process process) {
		processQueue.add(process);
	}

	public int getLockCount() {
		return lockCount;
	}

	/**
	 * No bounds are checked here; MonitorManager rejects negative counts.
	 */
	public void incrementLockCount() {
		lockCount++;
	}

	public void decrementLockCount() {
		lockCount--;
	}

	public void resetLockCount() {
		lockCount = 0;
	}
}
