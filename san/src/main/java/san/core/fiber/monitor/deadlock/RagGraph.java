/*
 * Holds a directed graph over arbitrary objects and finds one cycle in it by breadth-first search.
 * Nodes come from a pool that grows on demand and is kept across clear calls, so a graph rebuilt
 * every scan allocates only when it needs more nodes than any earlier one did. addEdge maps
 * objects to pooled nodes. hasCycle walks from each node along its waiting list and, on success,
 * stores the cycle for getRagNodeCycleListIterable. clear must run before the next graph is built.
 */
package san.core.fiber.monitor.deadlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

//RAG - resource allocation graph
public class RagGraph {

    /**
     * Pool of nodes; the first ragNodeListIndex entries are in use, and the rest wait for reuse.
     */
    private final List<RagNode> ragNodeList;
    private final List<IRagNodeCycle> ragNodeCycleList;
    private final Map<Object, RagNode> ragNodeMap;
    private final Queue<RagNode> ragNodeQueue;
    private int ragNodeListIndex;

    public RagGraph() {
        ragNodeList = new ArrayList<>();
        ragNodeCycleList = new ArrayList<>();
        ragNodeMap = new HashMap<>();
        ragNodeQueue = new LinkedList<>();
        ragNodeListIndex = 0;
    }

    /**
     * Hands out the next pooled node or grows the pool: after a scan that used 5 nodes and a
     * clear, a scan needing 7 reuses those 5 and creates 2.
     */
    private RagNode getNewRagNode() {
        RagNode ragNode;
        if(ragNodeListIndex < ragNodeList.size()) {
            ragNode = ragNodeList.get(ragNodeListIndex);
        } else {
            ragNode = new RagNode();
            ragNodeList.add(ragNode);
        }
        ragNodeListIndex++;
        return ragNode;
    }

    /**
     * Walks previous links from the given node until it comes back to it, so the node must lie on
     * a closed chain of previous links, which hasCycle sets up before calling.
     */
    private void fillObjectCycleList(final RagNode firstRagNode) {
        RagNode ragNode = firstRagNode;
        ragNodeCycleList.clear();
        do {
            ragNodeCycleList.add(ragNode);
            ragNode = ragNode.getPreviousRagNode();
        } while (ragNode != firstRagNode);
    }

    //add directed edge in graph
    public void addEdge(final Object object1, final Object object2) {
        // Objects are matched by equals and hashCode through the map, and repeating the same edge
        // adds a duplicate entry to the waiting list.
        RagNode ragNode1 = ragNodeMap.get(object1);
        RagNode ragNode2 = ragNodeMap.get(object2);
        if(ragNode1 == null) {
            ragNode1 = getNewRagNode();
            ragNode1.setObject(object1);
            ragNodeMap.put(object1, ragNode1);
        }
        if(ragNode2 == null) {
            ragNode2 = getNewRagNode();
            ragNode2.setObject(object2);
            ragNodeMap.put(object2, ragNode2);
        }
        ragNode2.addToWaitingForThisList(ragNode1);
    }

    //check for cycle in graph
    public boolean hasCycle() {
        //algorithm: BFS
        int bfsFlag = RagNode.BFS_FLAG_FIRST;
        // Each unvisited node starts a new run with its own flag number, so nodes reached in an
        // earlier run never count as a cycle: that run already visited all it could reach, so none
        // of them leads back to this run.
        for(int i=0; i<ragNodeListIndex; i++) {
            RagNode ragNode = ragNodeList.get(i);
            if(ragNode.getBfsFlag() == RagNode.BFS_FLAG_EMPTY) {
                ragNodeQueue.clear();
                ragNodeQueue.add(ragNode);
                while(!ragNodeQueue.isEmpty()) {
                    ragNode = ragNodeQueue.remove();
                    // The flag is set when a node leaves the queue, not when it is queued.
                    ragNode.setBfsFlag(bfsFlag);
                    if(!ragNode.isWaitingForThisListEmpty()) {
                        for(RagNode nextRagNode : ragNode.getWaitingForThisListIterable()) {
                            // The previous links record the node a node was first reached from, so
                            // they lead back to the run's start. A node of this run closes a cycle
                            // only when it lies on that way back; the cycle list is read back along
                            // these links.
                            if(nextRagNode.getBfsFlag() == RagNode.BFS_FLAG_EMPTY) {
                                nextRagNode.setPreviousRagNode(ragNode);
                                ragNodeQueue.add(nextRagNode);
                            } else if(nextRagNode.getBfsFlag() == bfsFlag) {
                                RagNode previousRagNode = ragNode;
                                while(previousRagNode != null && previousRagNode != nextRagNode)
                                    previousRagNode = previousRagNode.getPreviousRagNode();
                                // Null means the walk reached the run's start without meeting
                                // nextRagNode, so the edge joins two branches and is not a cycle.
                                if(previousRagNode != null) {
                                    // Overwriting nextRagNode's previous link closes the loop, so
                                    // following previous links from it passes ragNode and its
                                    // ancestors and returns to it.
                                    nextRagNode.setPreviousRagNode(ragNode);
                                    fillObjectCycleList(nextRagNode);
                                    return true;
                                }
                            }
                        }
                    }
                }
                bfsFlag++;
            }
        }
        return false;
    }

    /**
     * Filled only by a hasCycle call that returned true, and emptied by clear or by the next cycle
     * found; the live list is returned.
     */
    public Iterable<IRagNodeCycle> getRagNodeCycleListIterable() {
        return ragNodeCycleList;
    }

    //clear RAG (reuse already created graph nodes)
    public void clear() {
        // Only nodes in use are reset; pooled nodes beyond the index were already reset when they
        // were last in use, or are new.
        for(int i=0; i<ragNodeListIndex; i++) {
            ragNodeList.get(i).clear();
        }
        ragNodeCycleList.clear();
        ragNodeMap.clear();
        ragNodeQueue.clear();
        ragNodeListIndex = 0;
    }

}
