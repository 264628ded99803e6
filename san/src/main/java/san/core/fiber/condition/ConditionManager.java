/*
 * Keeps scheduler-side state for condition variables: a map from condition number to the queue of
 * processes waiting on it, plus a list of those waiting with a timeout. checkProcessCall consumes
 * a process's pending ConditionRequest, queueing waiters or waking queued ones, while
 * checkForStoppedProcesses drops finished or stopped processes and releases timed waiters whose
 * wake-up time has passed. Both are synchronized on the manager, so they never interleave over the
 * shared map and list.
 */
package san.core.fiber.condition;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.log4j.Logger;

import san.core.Process;
import san.core.fiber.log.FiberLoggerFactory;
import san.core.fiber.scheduler.ISchedulerModule;

public class ConditionManager implements ISchedulerModule {

    private final static Logger logger = FiberLoggerFactory.getSchedulerLogger();

    /**
     * A key exists only between INITIALIZE and DESTROY; its LinkedList keeps waiters in arrival
     * order, so SIGNAL_ONE wakes the longest waiter.
     */
    private final Map<Integer, Queue<Process>> conditionMap;
    /**
     * Processes in WAIT_TIMEOUT; each is also in its condition's queue and has to leave both
     * together.
     */
    private final List<Process> timeoutProcessList;

    public ConditionManager () {
        conditionMap = new HashMap<>();
        timeoutProcessList = new LinkedList<>();
    }

    @Override
    public synchronized void checkForStoppedProcesses() throws ConditionException {
        for (Integer condition : conditionMap.keySet()) {
            Queue<Process> processQueue = conditionMap.get(condition);
            Iterator<Process> iterator = processQueue.iterator();
            while (iterator.hasNext()) {
                Process process = iterator.next();
                switch (process.getState()) {
                    case FINISHED:
                    case STOPPED:
                        iterator.remove();
                        break;
                    default:
                        if (logger.isDebugEnabled()) {
                            logger.debug(String.format("    CON - waiting on condition %d, %s", condition, process.getDebugInfo()));
                        }
                        break;
                }
            }
        }
        // A timed wait ends only on a sweep that runs after its wake-up time, so it can overrun by
        // up to the gap between sweeps.
        long currentTime = System.currentTimeMillis();
        Iterator<Process> iterator = timeoutProcessList.iterator();
        while (iterator.hasNext()) {
            Process process = iterator.next();
            // A process stopped or finished before its timeout only leaves the list.
            if (process.getState() == Process.State.FINISHED || process.getState() == Process.State.STOPPED) {
                iterator.remove();
            } else if (process.getTimeToWakeUp() < currentTime) {
                iterator.remove();
                // Also taken out of its condition's queue so a later signal cannot wake it a
                // second time; the false return value marks the wait as timed out.
                Queue<Process> processQueue = conditionMap.get(process.getConditionRequest().getCondition());
                processQueue.remove(process);
                process.getInterpretingContext().replaceReturnValue(false);
                process.setState(Process.State.READY_TO_RUN);
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("    CON - timeout on condition %d, %s", process.getConditionRequest().getCondition(), process.getDebugInfo()));
                }
            }
        }
    }

    /**
     * Wakes the head of the queue; dropping it from the timeout list stops a later sweep from also
     * timing it out.
     */
    private void actionSignalOne (Queue<Process> processQueue) {
        if (!processQueue.isEmpty()) {
            Process process = processQueue.remove();
            if (timeoutProcessList.remove(process)) {
                // jezeli process byl na liscie czekajacych z timeoutem, oznacza to, ze ktos wybudzil go przez signal, a nie przez timeout
                process.getInterpretingContext().replaceReturnValue(true);
            }
            process.setState(Process.State.READY_TO_RUN);
        }
    }

    private void actionSignalAll (Queue<Process> processQueue) {
        while (!processQueue.isEmpty()) {
            actionSignalOne(processQueue);
        }
    }

    @Override
    public synchronized void checkProcessCall(Process process) throws ConditionException {
        ConditionRequest conditionRequest = process.getConditionRequest();
        // Acts once per request: a call already consumed is ignored until setCall posts a new one.
        if (!conditionRequest.isNewCall()) {
            return;
        }
        int condition = conditionRequest.getCondition();
        ConditionRequest.Type type = conditionRequest.getType();
        boolean unblockProcess = true;
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("    CON - call %s, id %d, %s", type.toString(), condition, process.getDebugInfo()));
        }
        Queue<Process> processQueue = conditionMap.get(condition);
        boolean conditionInitialized = (processQueue != null);
        // Every call except INITIALIZE and DESTROY needs an existing condition; when this throws,
        // newCallReceived is never reached, so the request stays marked new.
        switch (type) {
            case WAIT:
            case WAIT_TIMEOUT:
            case SIGNAL_ONE:
            case SIGNAL_ALL:
            case GET_WAITING_COUNT:
                if (!conditionInitialized) {
                    throw new ConditionException(String.format("Condition %d is not initialized", condition));
                }
                break;
        }
        switch (type) {
            case WAIT:
                processQueue.add(process);
                // The caller stays blocked in the queue until a signal, DESTROY or, for
                // WAIT_TIMEOUT, the sweep releases it.
                unblockProcess = false;
                break;
            case WAIT_TIMEOUT:
                processQueue.add(process);
                timeoutProcessList.add(process);
                unblockProcess = false;
                break;
            case SIGNAL_ONE:
                actionSignalOne(processQueue);
                break;
            case SIGNAL_ALL:
                actionSignalAll(processQueue);
                break;
            case GET_WAITING_COUNT:
                process.getInterpretingContext().replaceReturnValue(processQueue.size());
                break;
            // Returns true only when the condition is newly created; INITIALIZE on 5 twice yields
            // true, then false, and keeps the first queue.
            case INITIALIZE:
                if (!conditionInitialized) {
                    conditionMap.put(condition, new LinkedList<>());
                }
                process.getInterpretingContext().replaceReturnValue(!conditionInitialized);
                break;
            case DESTROY:
                if (conditionInitialized) {
                    // The key is removed before waking, so every process queued on it becomes
                    // READY_TO_RUN and later WAIT calls on it fail until it is initialized again.
                    conditionMap.remove(condition);
                    actionSignalAll(processQueue);
                }
                process.getInterpretingContext().replaceReturnValue(conditionInitialized);
                break;
        }
        conditionRequest.newCallReceived();
        if (unblockProcess) {
            process.setState(Process.State.RUNNING);
        }
    }
}
