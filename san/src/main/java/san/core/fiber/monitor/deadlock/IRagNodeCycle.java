/*
 * Read-only view of one cycle node: its object and waiting-list size.
 */
package san.core.fiber.monitor.deadlock;

public interface IRagNodeCycle {
    int waitingForThisListSize();
    Object getObject();
}
