/*
 * Hands processes between interpreter-facing calls, the capsule preparation thread and the
 * scheduler thread. Each queue and the process map is guarded by synchronizing on itself. Two
 * plain monitor objects carry wake-ups: the sleep condition wakes the scheduler when new or ended
 * work arrives, and the process-wait condition wakes all threads waiting for a process to finish
 * or a capsule slot. Applications are indexed by Guid from sendNewProcess until
 * sendFinishedProcess, while capsules are only counted.
 */
package san.core.fiber.scheduler;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

import san.core.Process;
import san.core.fiber.info.FiberInfo;
import san.ident.CodePkgIdent;
import san.ident.Guid;

public class FiberSchedulerMailbox {

  private final FiberInfo fiberInfo;
  private final Object schedulerSleepCondition;
  private final Object processWaitCondition;
  private final Queue<Process> newProcessQueue;
  private final Queue<Process> intepretingEndedProcessQueue;
  private final Map<Guid, Process> processMap;
  private final AtomicInteger capsulesCurrentlyRunning = new AtomicInteger();

  public FiberSchedulerMailbox() {
    this.fiberInfo = new FiberInfo();
    this.schedulerSleepCondition = new Object();
    this.processWaitCondition = new Object();
    this.newProcessQueue = new LinkedList<Process>();
    this.intepretingEndedProcessQueue = new LinkedList<Process>();
    this.processMap = new HashMap<Guid, Process>();
  }

  /**
   * An interrupt simply ends the wait early; callers recheck their own loop conditions.
   */
  public void waitOnSchedulerSleepCondition(long timeout) {
    synchronized (schedulerSleepCondition) {
      try {
        schedulerSleepCondition.wait(timeout);
      } catch (InterruptedException e) { }
    }
  }

  /**
   * Has no timeout and returns on notifyAll or interrupt, so callers wait in a loop.
   */
  public void waitOnProcessWaitCondition() {
    synchronized (processWaitCondition) {
      try {
        processWaitCondition.wait();
      } catch (InterruptedException e) { }
    }
  }

  /**
   * The sleep condition gets a single notify, while process-wait uses notifyAll because several
   * threads can wait on it.
   */
  public void notifyAllConditions() {
    synchronized (schedulerSleepCondition) {
      schedulerSleepCondition.notify();
    }
    synchronized (processWaitCondition) {
      processWaitCondition.notifyAll();
    }
  }

  /**
   * A process already queued is not queued twice, yet the map entry, capsule count and started
   * count are still updated on each call.
   */
  public void sendNewProcess(Process process) {
    synchronized (newProcessQueue) {
      if (!newProcessQueue.contains(process)) {
        newProcessQueue.add(process);
      }
    }
    switch (process.getType()) {
      case APPLICATION:
        synchronized (processMap) {
          processMap.put(process.getId(), process);
        }
        break;
      case CAPSULE:
        capsulesCurrentlyRunning.incrementAndGet();
        break;
    }
    fiberInfo.incrementStartedCount(process);
    synchronized (schedulerSleepCondition) {
      schedulerSleepCondition.notify();
    }
  }

  /**
   * Frees the Guid entry or capsule slot, counts FINISHED as finished and STOPPED as failed, and
   * wakes every process-wait waiter so joiners and the capsule throttle recheck.
   */
  public void sendFinishedProcess(Process process) {
    switch (process.getType()) {
      case APPLICATION:
        synchronized (processMap) {
          processMap.remove(process.getId());
        }
        break;
      case CAPSULE:
        capsulesCurrentlyRunning.decrementAndGet();
        break;
    }
    switch (process.getState()) {
      case FINISHED:
        fiberInfo.incrementFinishedCount(process);
        break;
      case STOPPED:
        fiberInfo.incrementFailedCount(process);
        break;
    }
    synchronized (processWaitCondition) {
      processWaitCondition.notifyAll();
    }
  }

  public void sendIntepretingEndedProcess(Process process) {
    synchronized (intepretingEndedProcessQueue) {
      if (!intepretingEndedProcessQueue.contains(process)) {
        intepretingEndedProcessQueue.add(process);
      }
    }
    synchronized (schedulerSleepCondition) {
      schedulerSleepCondition.notify();
    }
  }

  public boolean hasNewProcess() {
    boolean nonEmpty;
    synchronized (newProcessQueue) {
      nonEmpty = !newProcessQueue.isEmpty();
    }
    return nonEmpty;
  }

  /**
   * Queue.remove throws NoSuchElementException when empty, so callers check hasNewProcess first.
   */
  public Process removeNewProcess() {
    Process process;
    synchronized (newProcessQueue) {
      process = newProcessQueue.remove();
    }
    return process;
  }

  public boolean hasIntepretingEndedProcess() {
    boolean nonEmpty;
    synchronized (intepretingEndedProcessQueue) {
      nonEmpty = !intepretingEndedProcessQueue.isEmpty();
    }
    return nonEmpty;
  }

  public Process removeIntepretingEndedProcess() {
    Process process;
    synchronized (intepretingEndedProcessQueue) {
      process = intepretingEndedProcessQueue.remove();
    }
    return process;
  }

  public Process getProcess(Guid guid) {
    Process process;
    synchronized (processMap) {
      process = processMap.get(guid);
    }
    return process;
  }

  /**
   * Returns a new list built under the map lock by scanning every application, so callers can
   * iterate it without holding the lock.
   */
  public Collection<Process> getProcess(CodePkgIdent codePkgIdent) {
    Queue<Process> matchingProcessQueue = new LinkedList<Process>();
    synchronized (processMap) {
      for (Process process : processMap.values()) {
        if (process.getCodePackage().getPkgIdentification().equals(codePkgIdent)) {
          matchingProcessQueue.add(process);
        }
      }
    }
    return matchingProcessQueue;
  }

  public int getProcessCount(CodePkgIdent codePkgIdent) {
    int processCount = 0;
    synchronized (processMap) {
      for (Process process : processMap.values()) {
        if (process.getCodePackage().getPkgIdentification().equals(codePkgIdent)) {
          processCount++;
        }
      }
    }
    return processCount;
  }

  /**
   * Atomic, so the preparation thread can read it without taking any mailbox lock.
   */
  public int getCapsulesCurrentlyRunning() {
    return capsulesCurrentlyRunning.get();
  }

  public FiberInfo getFiberInfo() {
    return fiberInfo;
  }
}
