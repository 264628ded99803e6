/*
 * Periodically rebuilds a graph from the monitor map, looks for one cycle in it, and stops one
 * process of that cycle. detect is meant to be called repeatedly and does work only when it is
 * enabled in the settings and the configured interval has passed. It then fills the RagGraph with
 * edges and asks it for a cycle. It reads the cycle nodes the graph exposes, then clears the graph
 * so its nodes are reused on the next scan. The graph and the timestamp are instance state with no
 * locking around them.
 */
package san.core.fiber.monitor.deadlock;

import java.util.Map;

import org.apache.log4j.Logger;

import san.core.fiber.log.FiberLoggerFactory;
import san.core.fiber.monitor.MonitorWrap;
import san.core.fiber.settings.FiberSettings;

public class DeadlockDetector {

    private static final Logger logger = FiberLoggerFactory.getSchedulerLogger();

    private final boolean DETECTION_ENABLED;           //is deadlock detection enabled: true/false
    private final long DETECTION_SLEEP_INTERVAL;       //period of time between detections

    private final Map<Object, MonitorWrap> monitorWrapMap;
    private final RagGraph ragGraph;
    /**
     * Time of the last scan that ran, in milliseconds; it starts at construction, so the first
     * scan waits a full interval.
     */
    private long lastDetectionTime;

    public DeadlockDetector(final Map<Object, MonitorWrap> monitorWrapMap) {
        DETECTION_ENABLED = FiberSettings.getInstance().isDeadlockDetectorEnabled();
        DETECTION_SLEEP_INTERVAL = FiberSettings.getInstance().getDeadlockDetectorSleepInterval();

        this.monitorWrapMap = monitorWrapMap;
        ragGraph = new RagGraph();
        lastDetectionTime = System.currentTimeMillis();
    }

    /**
     * Returns true, and restarts the timer, only once strictly more than the interval has passed:
     * with the last scan at 1000 and an interval of 500, a call at 1500 returns false and one at
     * 1501 returns true.
     */
    private boolean isDetectionTime() {
        long currentTime = System.currentTimeMillis();
        if(lastDetectionTime + DETECTION_SLEEP_INTERVAL < currentTime) {
            lastDetectionTime = currentTime;
            return true;
        }
        return false;
    }

    public void detect() {
        if(DETECTION_ENABLED && isDetectionTime()) {
            // create resource-allocation graph
            for(Object monitor : monitorWrapMap.keySet()) {
                // The first process the monitor's wrap yields gets an edge from the monitor, and
                // every later one gets an edge to it. Since addEdge puts its first argument into
                // the second's waiting list, the graph search steps from that first process to the
                // monitor and from the monitor to each later process.
                boolean isFirst = true;
                for(san.core.Process process : monitorWrapMap.get(monitor).getProcessIterable()) {
                    if(isFirst) {
                        isFirst = false;
                        ragGraph.addEdge(monitor, process);
                    } else {
                        ragGraph.addEdge(process, monitor);
                    }
                }
            }
            // check if there is cycle in graph
            if(ragGraph.hasCycle()) {
                if(logger.isDebugEnabled()) {
                    logger.debug(String.format("    MON - deadlock scan found cycle:"));
                }
                //find the process in cycle with the smallest waiting-for-this list
                IRagNodeCycle bestRagNodeCycle = null;
                // Picks the process with the fewest entries in its waiting list; on a tie the
                // earlier one in the cycle list stays, because the comparison is strict. Monitor
                // nodes are only logged.
                for(IRagNodeCycle ragNodeCycle : ragGraph.getRagNodeCycleListIterable()) {
                    if(ragNodeCycle.getObject() instanceof san.core.Process) {
                        if(bestRagNodeCycle == null) {
                            bestRagNodeCycle = ragNodeCycle;
                        } else if(bestRagNodeCycle.waitingForThisListSize() > ragNodeCycle.waitingForThisListSize()) {
                            bestRagNodeCycle = ragNodeCycle;
                        }
                        if(logger.isDebugEnabled()) {
                            san.core.Process process = (san.core.Process) ragNodeCycle.getObject();
                            logger.debug(String.format("        + process, %s", process.getDebugInfo()));
                        }
                    } else {
                        if(logger.isDebugEnabled()) {
                            logger.debug(String.format("        + monitor, %s", ragNodeCycle.getObject().toString()));
                        }
                    }
                }
                //take best process (if found!) and terminate it
                if(bestRagNodeCycle != null) {
                    san.core.Process process = (san.core.Process) bestRagNodeCycle.getObject();
                    process.setState(san.core.Process.State.STOPPED);
                    logger.warn(String.format("    MON - terminated process to solve deadlock, %s", process.getDebugInfo()));
                }
            } else {
                if(logger.isDebugEnabled()) {
                    logger.debug(String.format("    MON - deadlock scan OK"));
                }
            }
            // Must come after the cycle nodes are read, since clear resets them and empties the
            // cycle list for reuse.
            ragGraph.clear();
        }
    }

}
