/*
 * One graph node that pairs a held object with the nodes listed as waiting for it and with scratch
 * state for the search in RagGraph. It is reset by clear rather than discarded, so the same
 * instance can stand for a different object in each scan.
 */
package san.core.fiber.monitor.deadlock;

import java.util.ArrayList;
import java.util.List;

//node in resource allocation graph
public class RagNode implements IRagNodeCycle {

    /**
     * -1 marks a node not yet taken from the search queue; run numbers count up from 0.
     */
    public static final int BFS_FLAG_EMPTY = -1;
    public static final int BFS_FLAG_FIRST = 0;

    /**
     * Nodes added by addEdge with this node as the target; the search steps from this node to each
     * of them, and DeadlockDetector picks the process whose list is smallest.
     */
    private final List<RagNode> waitingForThisList;

    /**
     * Node this one was last queued from in the current search; null for a run's starting node.
     */
    private RagNode previousRagNode;
    private Object object;
    private int bfsFlag;

    public RagNode() {
        waitingForThisList = new ArrayList<>();
        previousRagNode = null;
        object = null;
        bfsFlag = RagNode.BFS_FLAG_EMPTY;
    }

    public Iterable<RagNode> getWaitingForThisListIterable() {
        return waitingForThisList;
    }

    public boolean isWaitingForThisListEmpty() {
        return waitingForThisList.isEmpty();
    }

    @Override
    public int waitingForThisListSize() {
        return waitingForThisList.size();
    }

    public void addToWaitingForThisList(final RagNode ragNode) {
        waitingForThisList.add(ragNode);
    }

    public RagNode getPreviousRagNode() {
        return previousRagNode;
    }

    public void setPreviousRagNode(final RagNode previousRagNode) {
        this.previousRagNode = previousRagNode;
    }

    @Override
    public Object getObject() {
        return object;
    }

    public void setObject(final Object object) {
        this.object = object;
    }

    public int getBfsFlag() {
        return bfsFlag;
    }

    public void setBfsFlag(final int bfsFlag) {
        this.bfsFlag = bfsFlag;
    }

    public void clear() {
        waitingForThisList.clear();
        previousRagNode = null;
        object = null;
        bfsFlag = RagNode.BFS_FLAG_EMPTY;
    }

}
