/*
 * Runs application and capsule processes on a fixed number of virtual CPUs, using two background
 * threads that communicate through a shared FiberSchedulerMailbox. The preparation thread takes
 * capsules from the incoming queue. It parks those whose code package the repository cannot supply
 * until codeExist releases them, and posts the rest as high-priority processes. The scheduler
 * thread wakes on mailbox notifications or a timeout and drains new and interpreting-ended
 * processes. It then retires finished processes, re-checks sleeping and joining ones, and lets the
 * strategy pick one process per CPU. BeanShell packages bypass the strategy and run directly on
 * the BeanShell interpreter.
 */
package san.core.fiber.scheduler;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.log4j.Logger;

import san.applicationRepository.AplPkgException;
import san.applicationRepository.BshCodePkg;
import san.applicationRepository.CodePackage;
import san.applicationRepository.IRepository;
import san.codeDistribution.strategies.CodeDistributionStrategy;
import san.core.ExecuteException;
import san.core.IScheduler;
import san.core.Kernel;
import san.core.Process;
import san.core.Process.PriorityClass;
import san.core.ProcessApplication;
import san.core.ProcessCapsule;
import san.core.fiber.api.IInfoAPI;
import san.core.fiber.condition.ConditionManager;
import san.core.fiber.info.FiberInfoHttpServer;
import san.core.fiber.log.FiberLoggerFactory;
import san.core.fiber.log.FiberUncaughtExceptionHandler;
import san.core.fiber.monitor.MonitorManager;
import san.core.fiber.settings.FiberSettings;
import san.core.fiber.strategy.ISchedulerStrategy;
import san.core.fiber.strategy.StrategyManager;
import san.data.TransmitCapsule;
import san.ident.CodePkgIdent;
import san.ident.Guid;
import san.incomingQueue.IncomingQueue;
import san.interpreter.IInterpreter;
import san.interpreter.InterpretManager;

/**
 * <p>Main scheduler class, responsible for managing new processes and
 * scheduling them on virtual CPUs. Also, it prepares capsules before they get
 * scheduled.</p>
 *
 */
public class FiberScheduler implements IScheduler {

  private static final Logger logger = FiberLoggerFactory.getSchedulerLogger();

  /**
   * Base priorities handed to setBasePriority for each priority class; REAL_TIME gets fifty times
   * the LOW value (500 against 10).
   */
  private static final long LOW_PRIORITY_QUANTUM = 10;
  private static final long NORMAL_PRIORITY_QUANTUM = 100;
  private static final long HIGH_PRIORITY_QUANTUM = 200;
  private static final long REAL_TIME_PRIORITY_QUANTUM = 500;
  /**
   * One interpreter slot per CPU is filled each round, and schedule throws SchedulerException if
   * the running queue ends a round with more entries than this.
   */
  private final int CPU_COUNT = FiberSettings.getInstance().getVirtualCPUCount();
  /**
   * prepareCapsule blocks before posting a new capsule while this many capsules are counted as
   * running by the mailbox.
   */
  private final int MAX_CAPSULES_RUNNING = FiberSettings.getInstance().getMaxCapsulesRunning();
  /**
   * Per-code-package cap on application processes, counted from the mailbox's process map; with
   * 500 already registered, runApplication refuses the next one.
   */
  private final int MAX_SAME_CODE_THREADS_RUNNING = 500;
  /**
   * Used both as the timeout for the scheduler's idle wait and as the quantum recorded for a
   * process that yields with a sleep time of zero.
   */
  private final long SCHEDULER_INTERVAL_SLEEP = FiberSettings.getInstance().getSchedulerSleepInterval();
  private final Kernel kernel;
  private final IRepository repository;
  private final IncomingQueue incomingQueue;
  private final InterpretManager interpretManager;
  private final CodeDistributionStrategy codeDistributionStrategy;
  private final FiberSchedulerMailbox fiberSchedulerMailbox;
  /**
   * Every non-BeanShell process the scheduler is tracking; the same queue instance is given to the
   * strategy, which selects from it.
   */
  private final Queue<Process> allProcessQueue;
  /**
   * Subset of allProcessQueue currently assigned to an interpreter; each round its members get
   * their used quantum measured from their start time.
   */
  private final Queue<Process> runningProcessQueue;
  /**
   * BeanShell processes run outside the strategy; they are kept here only so their end can be told
   * apart from fiber processes and reported.
   */
  private final Queue<Process> beanShellProcessQueue;
  /**
   * Capsules whose code package was not available; guarded by synchronizing on the queue itself
   * because codeExist and the preparation thread both touch it.
   */
  private final Queue<TransmitCapsule> noCodeCapsuleQueue;
  /**
   * Capsules released by codeExist; prepareCapsule takes from here before asking the incoming
   * queue, under the queue's own lock.
   */
  private final Queue<TransmitCapsule> haveCodeCapsuleQueue;
  private final ISchedulerStrategy schedulerStrategy;
  private final ISchedulerModule conditionManager;
  private final ISchedulerModule monitorManager;
  private final Thread schedulerThread;
  private final Thread capsulesPreparationThread;
  private final FiberInfoHttpServer fiberInfoHttpServer;
  /**
   * Read by both loops and cleared by stopThread from another thread, hence volatile.
   */
  private volatile boolean running;
  private long lastScheduleTime;

  public FiberScheduler(Kernel kernel, IRepository repository, IncomingQueue incomingQueue,
          InterpretManager interpretManager, CodeDistributionStrategy codeDistributionStrategy) {
    this.kernel = kernel;
    this.repository = repository;
    this.incomingQueue = incomingQueue;
    this.interpretManager = interpretManager;
    this.codeDistributionStrategy = codeDistributionStrategy;
    fiberSchedulerMailbox = new FiberSchedulerMailbox();
    allProcessQueue = new LinkedList<Process>();
    runningProcessQueue = new LinkedList<Process>();
    beanShellProcessQueue = new LinkedList<Process>();
    noCodeCapsuleQueue = new LinkedList<TransmitCapsule>();
    haveCodeCapsuleQueue = new LinkedList<TransmitCapsule>();
    // Strategy chosen by the name in settings; it receives the CPU count and the live
    // allProcessQueue rather than a copy made here.
    schedulerStrategy = StrategyManager.getStrategy(
            FiberSettings.getInstance().getSchedulerStrategy(),
            CPU_COUNT,
            allProcessQueue);
    conditionManager = new ConditionManager();
    monitorManager = new MonitorManager();
    schedulerThread = new Thread() {
      @Override
      public void run() {
        while (running) {
          schedule();
        }
      }
    };
    schedulerThread.setName("Fiber scheduler thread");
    schedulerThread.setUncaughtExceptionHandler(new FiberUncaughtExceptionHandler(logger));
    capsulesPreparationThread = new Thread() {
      @Override
      public void run() {
        while (running) {
          prepareCapsule();
        }
      }
    };
    capsulesPreparationThread.setName("Capsules preparation thread");
    capsulesPreparationThread.setUncaughtExceptionHandler(new FiberUncaughtExceptionHandler(logger));
    fiberInfoHttpServer = new FiberInfoHttpServer(fiberSchedulerMailbox.getFiberInfo());
    // Must be set before startThread, otherwise both thread loops would see false and exit
    // immediately.
    running = true;
    startThread();
  }

  private void startThread() {
    schedulerThread.start();
    capsulesPreparationThread.start();
    fiberInfoHttpServer.startServer();
  }

  /**
   * Clearing the flag and waking both conditions lets the scheduler leave its timed wait and the
   * preparation thread leave its capsule-limit wait, so each loop sees the flag; the threads are
   * not joined.
   */
  public void stopThread() {
    running = false;
    fiberSchedulerMailbox.notifyAllConditions();
    fiberInfoHttpServer.stopServer();
  }

  @Override
  public Process getProcess(Guid guid) {
    return fiberSchedulerMailbox.getProcess(guid);
  }

  @Override
  public Collection<Process> getProcess(CodePkgIdent codePkgIdent) {
    return fiberSchedulerMailbox.getProcess(codePkgIdent);
  }

  public int getProcessCount(CodePkgIdent codePkgIdent) {
    return fiberSchedulerMailbox.getProcessCount(codePkgIdent);
  }

  /**
   * Zero sleep time is a plain yield: the process is ready at once. Otherwise it wakes only when
   * its wake-up time is strictly before currentTime, so wake-up at 1000 still sleeps at 1000 and
   * is ready at 1001.
   */
  private void checkSleepingProcess(Process process, long currentTime) {
    if (process.getSleepTime() == 0) {
      process.setLastUsedQuantum(SCHEDULER_INTERVAL_SLEEP);
      process.setState(Process.State.READY_TO_RUN);
      if (logger.isDebugEnabled()) {
        logger.debug(String.format("SCH - yield sleep, %s", process.getDebugInfo()));
      }
    } else {
      if (process.getTimeToWakeUp() < currentTime) {
        process.setState(Process.State.READY_TO_RUN);
        if (logger.isDebugEnabled()) {
          logger.debug(String.format("SCH - sleep finished, %s", process.getDebugInfo()));
        }
      } else {
        if (logger.isDebugEnabled()) {
          logger.debug(
                  String.format("SCH - still sleeping for %d [ms], %s",
                          process.getTimeToWakeUp() - currentTime, process.getDebugInfo()));
        }
      }
    }
  }

  /**
   * Only JOIN is resolved here; condition and monitor blocks are handled by their modules. A
   * target is dropped once the mailbox no longer maps its Guid, and the process becomes ready when
   * none remain.
   */
  private void checkBlockedProcess(Process process) {
    if (process.getBlockedReason() == Process.BlockedReason.JOIN) {
      Process processToWaitFor;
      Iterator<Guid> iterator = process.waitingForGuidListIterator();
      while (iterator.hasNext()) {
        processToWaitFor = getProcess(iterator.next());
        if (processToWaitFor == null) {
          iterator.remove();
        }
      }
      if (process.isWaitingForGuidListEmpty()) {
        process.setState(Process.State.READY_TO_RUN);
        if (logger.isDebugEnabled()) {
          logger.debug(
                  String.format("SCH - join finished, %s", process.getDebugInfo()));
        }
      } else {
        if (logger.isDebugEnabled()) {
          logger.debug(
                  String.format("SCH - still waiting to join for %d apps, %s",
                          process.waitingForGuidListSize(), process.getDebugInfo()));
        }
      }
    }
  }

  private void schedule() {
    // Waits at least once per round, returning early on a notify; it keeps waiting while there is
    // nothing to schedule and no mailbox work, unless shutdown is requested.
    do {
      fiberSchedulerMailbox.waitOnSchedulerSleepCondition(SCHEDULER_INTERVAL_SLEEP);
    } while (running && allProcessQueue.isEmpty()
            && !fiberSchedulerMailbox.hasNewProcess()
            && !fiberSchedulerMailbox.hasIntepretingEndedProcess());

    if (!running) {
      return;
    }
    // One timestamp serves the whole round, so quanta, start times and end times within a round
    // are consistent.
    long currentTime = System.currentTimeMillis();

    //SCHEDULE ALGORITHM PART 1
    if (logger.isDebugEnabled()) {
      logger.debug(String.format("SCH - new round --------------------------------------------------"));
    }
    // For example, a process that started interpreting at 1200 has a last used quantum of 150 when
    // the round begins at 1350.
    for (Process process : runningProcessQueue) {
      process.setLastUsedQuantum(
              currentTime - process.getStartInterpretingAt());
    }
    Process process;
    // BeanShell processes start immediately on the BeanShell interpreter; all others only join the
    // strategy's queue and wait for selection below.
    while (fiberSchedulerMailbox.hasNewProcess()) {
      process = fiberSchedulerMailbox.removeNewProcess();
      if (process.getCodePackage() instanceof BshCodePkg) {
        process.setStartInterpretingAt(currentTime);
        beanShellProcessQueue.add(process);
        interpretManager.getBshInterpreter().runProcess(process);
      } else {
        allProcessQueue.add(process);
      }
    }
    // An ended BeanShell process is finished outright, releasing its package from delete
    // protection. An ended fiber process only leaves the running queue, and its state is examined
    // in the loop below.
    while (fiberSchedulerMailbox.hasIntepretingEndedProcess()) {
      process = fiberSchedulerMailbox.removeIntepretingEndedProcess();
      process.setEndedInterpretingAt(currentTime);
      if (beanShellProcessQueue.contains(process)) {
        beanShellProcessQueue.remove(process);
        fiberSchedulerMailbox.sendFinishedProcess(process);
        kernel.getRepository().dontProtectAppFromDeleteAnyLonger(
                process.getCodePackage().getPkgIdentification());
        kernel.getRepository().tryToSendNextRequestForApp();

      } else {
        if (allProcessQueue.contains(process)) {
          runningProcessQueue.remove(process);
        }
      }
    }

    //CHECK PROCESS STATE
    Iterator<Process> iterator = allProcessQueue.iterator();
    while (iterator.hasNext()) {
      process = iterator.next();

      // Processes not running decay their quantum by halving each round, for example 150, 75, 37,
      // so recent CPU use fades over time.
      if (process.getState() != Process.State.RUNNING) {
        process.setLastUsedQuantum(process.getLastUsedQuantum() >>> 1);
      }

      switch (process.getState()) {
        case STOPPED:
        case FINISHED:
          // The process is removed from both queues before being reported, so the mailbox frees
          // its Guid or capsule slot and wakes any joiners or the capsule throttle.
          iterator.remove();
          runningProcessQueue.remove(process);
          fiberSchedulerMailbox.sendFinishedProcess(process);
          kernel.getRepository().dontProtectAppFromDeleteAnyLonger(
                  process.getCodePackage().getPkgIdentification());
          kernel.getRepository().tryToSendNextRequestForApp();
          break;
        case ASLEEP:
          checkSleepingProcess(process, currentTime);
          break;
        case BLOCKED:
          checkBlockedProcess(process);
          break;
      }
    }

    // Each module check is isolated, so an exception in one is logged and does not abort the round
    // or skip the other check.
    try {
      conditionManager.checkForStoppedProcesses();
    } catch (Exception e) {
      logger.warn("SCH - Error when running condition check", e);
    }
    try {
      monitorManager.checkForStoppedProcesses();
    } catch (Exception e) {
      logger.warn("SCH - Error when running monitor check", e);
    }


    //SCHEDULE ALGORITHM PART 2
    schedulerStrategy.rescheduleCall();

    //EXECUTE ALGORITHM
    for (int i = 0; i < CPU_COUNT; i++) {
      // A null selection leaves that CPU idle after ending whatever it was interpreting.
      executeProcess(schedulerStrategy.getSelectedProcess(i), i, currentTime);
    }
    // Checked after all CPUs are assigned, when terminated processes have already been removed
    // from the running queue.
    if (runningProcessQueue.size() > CPU_COUNT) {
      throw new SchedulerException("More running processes than available CPUs");
    }
    lastScheduleTime = currentTime;
  }

  /**
   * Reselecting the process a CPU already runs is a no-op. Otherwise the current process is
   * terminated with its end time stamped, then the new one is started. Its start time is set only
   * when it newly enters the running queue.
   */
  private void executeProcess(Process process, int cpuNumber, long currentTime) {
    IInterpreter sanInterpreter = interpretManager.getSanFiberInterpreter(cpuNumber);
    if (process == sanInterpreter.getProcess()) {
      return;
    }
    if (sanInterpreter.isInterpreting()) {
      Process terminatedProcess = sanInterpreter.terminate();
      terminatedProcess.setEndedInterpretingAt(currentTime);
      // A terminated process that has already been retired from allProcessQueue is not looked up
      // in the running queue again.
      if (allProcessQueue.contains(terminatedProcess)) {
        runningProcessQueue.remove(terminatedProcess);
      }
    }
    if (process == null) {
      return;
    }
    if (!runningProcessQueue.contains(process)) {
      runningProcessQueue.add(process);
      process.setStartInterpretingAt(currentTime);
    }
    sanInterpreter.runProcess(process);
    if (logger.isDebugEnabled()) {
      logger.debug(String.format("SCH - scheduled CPU %d, %s", cpuNumber, process.getDebugInfo()));
    }
  }

  /**
   * A process blocked on a condition or monitor is first passed to that module. If the process is
   * RUNNING afterwards it is not reported; any other state is posted for the scheduler's next
   * round.
   */
  @Override
  public void intepretingEnded(Process process) {
    if (process.getState() == Process.State.BLOCKED) {
      switch (process.getBlockedReason()) {
        case CONDITION:
          conditionManager.checkProcessCall(process);
          break;
        case MONITOR:
          monitorManager.checkProcessCall(process);
          break;
      }
    }

    if (process.getState() == Process.State.RUNNING) {
      return;
    }
    fiberSchedulerMailbox.sendIntepretingEndedProcess(process);
  }

  /**
   * A BeanShell caller blocks its own thread, rechecking after each wake-up until none of the
   * targets is mapped. A fiber caller instead records only targets that are still live, goes
   * BLOCKED with JOIN and is posted so checkBlockedProcess releases it; with no live target it
   * returns at once.
   */
  @Override
  public void waitForApplication(Guid guid, Collection<Guid> guidWaitingForCollection) throws InterruptedException {
    Process waitingProcess = getProcess(guid);
    if (waitingProcess == null) {
      return;
    }
    if (waitingProcess.getCodePackage() instanceof BshCodePkg) {
      boolean waiting = true;
      while (waiting) {
        waiting = false;
        for (Guid guidWaitingFor : guidWaitingForCollection) {
          Process processToWaitFor = getProcess(guidWaitingFor);
          if (processToWaitFor != null) {
            waiting = true;
            break;
          }
        }
        if (waiting) {
          fiberSchedulerMailbox.waitOnProcessWaitCondition();
        }
      }
    } else {
      Process processToWaitFor;
      for (Guid guidWaitingFor : guidWaitingForCollection) {
        processToWaitFor = getProcess(guidWaitingFor);
        if (processToWaitFor != null) {
          waitingProcess.addGuidWaitingFor(guidWaitingFor);
        }
      }
      if (waitingProcess.isWaitingForGuidListEmpty()) {
        return;
      }
      waitingProcess.setBlockedState(Process.BlockedReason.JOIN);
      fiberSchedulerMailbox.sendIntepretingEndedProcess(waitingProcess);
    }
  }

  /**
   * A null priority class defaults to NORMAL. Owner and console are copied from the parent only
   * when the parent Guid is still mapped. The Guid is returned as soon as the process is posted,
   * before it has run.
   */
  @Override
  public Guid runApplication(CodePkgIdent codePkgIdent, String[] attributeArray,
          PriorityClass priorityClass, Guid parentGuid, CodePackage codePackage) throws ExecuteException {
    if (fiberSchedulerMailbox.getProcessCount(codePkgIdent) >= MAX_SAME_CODE_THREADS_RUNNING) {
      throw new ExecuteException("Can not start new process, thread limit count for this code reached");
    }
    ProcessApplication processApplication = new ProcessApplication(kernel);
    if (priorityClass == null) {
      priorityClass = PriorityClass.NORMAL;
    }
    processApplication.setPriorityClass(priorityClass);
    switch (priorityClass) {
      case LOW:
        processApplication.setBasePriority(LOW_PRIORITY_QUANTUM);
        break;
      case NORMAL:
        processApplication.setBasePriority(NORMAL_PRIORITY_QUANTUM);
        break;
      case HIGH:
        processApplication.setBasePriority(HIGH_PRIORITY_QUANTUM);
        break;
      case REAL_TIME:
        processApplication.setBasePriority(REAL_TIME_PRIORITY_QUANTUM);
        break;
      // Reached only for a priority class other than the four handled above.
      default:
        throw new ExecuteException("Unknown priority class selected");
    }
    processApplication.setId(Guid.randomGuid());
    processApplication.setArgs(attributeArray);
    processApplication.setCodePackage(codePackage);
    processApplication.setParent(parentGuid);
    if (parentGuid != null) {
      Process parentProcess = getProcess(parentGuid);
      if (parentProcess != null) {
        processApplication.setOwner(parentProcess.getOwner());
        processApplication.setConsole(parentProcess.getConsole());
      }
    }
    processApplication.setState(Process.State.READY_TO_RUN);
    fiberSchedulerMailbox.sendNewProcess(processApplication);
    return processApplication.getId();
  }

  @Override
  public Guid runApplication(CodePkgIdent codePkgIdent, String[] attributeArray,
          PriorityClass priorityClass, Guid parentGuid) throws ExecuteException {
    // Resolves the code package from the repository first; an AplPkgException is rethrown as an
    // ExecuteException carrying the same message.
    try {
      CodePackage codePackage = repository.getCodePkg(codePkgIdent);
      return runApplication(codePkgIdent, attributeArray, priorityClass, parentGuid, codePackage);
    } catch (AplPkgException e) {
      throw new ExecuteException(e.getMessage());
    }
  }

  @Override
  public Guid runSpecialProcess(ProcessApplication processApplication, CodePackage codePackage) {
    processApplication.setPriorityClass(PriorityClass.HIGH);
    processApplication.setBasePriority(HIGH_PRIORITY_QUANTUM);
    processApplication.setId(Guid.randomGuid());
    processApplication.setCodePackage(codePackage);
    processApplication.setState(Process.State.READY_TO_RUN);
    fiberSchedulerMailbox.sendNewProcess(processApplication);
    return processApplication.getId();
  }

  // thread related code
  private void prepareCapsule() {
    ProcessCapsule processCapsule;
    TransmitCapsule capsule = null;
    CodePackage codePackage = null;

    synchronized (haveCodeCapsuleQueue) {
      if (!haveCodeCapsuleQueue.isEmpty()) {
        capsule = haveCodeCapsuleQueue.remove();
      }
    }
    if (capsule == null) {
      capsule = incomingQueue.getCapsule();
    }
    if (capsule == null) {
      return;
    }

    try {
      codePackage = repository.getCodePkg(capsule.getHash());
    } catch (AplPkgException e) {
      logger.warn("SCH - Can not get code package for capsule", e);
    }

    if (codePackage == null) {
      synchronized (noCodeCapsuleQueue) {
        noCodeCapsuleQueue.add(capsule);
      }
      kernel.getRepository().tryToSendNextRequestForApp(capsule);
      return;
    }

    processCapsule = new ProcessCapsule(kernel);
    processCapsule.setPriorityClass(PriorityClass.HIGH);
    processCapsule.setBasePriority(HIGH_PRIORITY_QUANTUM);
    processCapsule.setCapsule(capsule);
    processCapsule.setCodePackage(codePackage);
    processCapsule.setState(Process.State.READY_TO_RUN);

    // Loops because the process-wait condition is shared with join waiters and may be notified
    // without a slot being free; the running check lets shutdown end the wait.
    while (fiberSchedulerMailbox.getCapsulesCurrentlyRunning() >= MAX_CAPSULES_RUNNING) {
      fiberSchedulerMailbox.waitOnProcessWaitCondition();
      if (!running) {
        return;
      }
    }
    fiberSchedulerMailbox.sendNewProcess(processCapsule);
  }

  /**
   * Moves every parked capsule whose hash equals the arrived package into haveCodeCapsuleQueue.
   * The two queue locks are taken one after the other, never nested.
   */
  @Override
  public void codeExist(CodePkgIdent codePkgIdent) {
    Queue<TransmitCapsule> justGotCodeCapsuleQueue = new LinkedList<TransmitCapsule>();
    synchronized (noCodeCapsuleQueue) {
      Iterator<TransmitCapsule> iterator = noCodeCapsuleQueue.iterator();
      TransmitCapsule transmitCapsule;

      while (iterator.hasNext()) {
        transmitCapsule = iterator.next();
        if (transmitCapsule.getHash().equals(codePkgIdent)) {
          iterator.remove();
          justGotCodeCapsuleQueue.add(transmitCapsule);
        }
      }
    }
    boolean changed;
    synchronized (haveCodeCapsuleQueue) {
      changed = haveCodeCapsuleQueue.addAll(justGotCodeCapsuleQueue);
    }
    // When capsules were added and the preparation thread is not runnable, interrupting it ends a
    // wait it may be in, such as the mailbox's process-wait, so it can pick the capsules up.
    if (changed && capsulesPreparationThread.getState() != Thread.State.RUNNABLE) {
      capsulesPreparationThread.interrupt();
    }
  }

  @Override
  public IInfoAPI getInfo() {
    return fiberSchedulerMailbox.getFiberInfo();
  }
}
