/*
 * Per-application record of which remote nodes sent or received its application capsules and its
 * data capsules, plus a flag for whether the application is stored on this node. Each of the four
 * node sets is a synchronized LinkedHashSet, so entries keep insertion order, duplicates are
 * dropped, and single calls may come from several threads.
 */
package san.codeDistribution;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import san.core.Kernel;
import san.ident.NetIdentifier;

public class AppPlacementInfo {
	// da li je aplikacija smestena lokalno
	private boolean storedLocaly = false;
	// Aplication capsule dolaze iz cvorova ...
	private Set<NetIdentifier> nodesAppCameFrom = Collections.synchronizedSet(new LinkedHashSet<NetIdentifier>());
	private Set<NetIdentifier> nodesDataCameFrom = Collections.synchronizedSet(new LinkedHashSet<NetIdentifier>());
	// Aplication capsule idu ka cvorovima ...
	private Set<NetIdentifier> nodesAppSentTo = Collections.synchronizedSet(new LinkedHashSet<NetIdentifier>());
	private Set<NetIdentifier> nodesDataSentTo = Collections.synchronizedSet(new LinkedHashSet<NetIdentifier>());

	private Kernel kernel;

	/** Konstruktor uz kernel cvora */
	public AppPlacementInfo(Kernel kernel) {
		this.kernel = kernel;
	}

	public void addNodeAppCameFrom(NetIdentifier i) {
		// An identifier is not recorded when the kernel's isMyInterfaceOrNull check is true; each
		// add method applies the same check.
		if (kernel.isMyInterfaceOrNull(i))
			return;
		nodesAppCameFrom.add(i);
	}

	public void addNodeDataCameFrom(NetIdentifier i) {
		if (kernel.isMyInterfaceOrNull(i))
			return;
		nodesDataCameFrom.add(i);
	}

	public void addNodeAppSentTo(NetIdentifier i) {
		if (kernel.isMyInterfaceOrNull(i))
			return;
		nodesAppSentTo.add(i);
	}

	public void addNodeDataSentTo(NetIdentifier i) {
		if (kernel.isMyInterfaceOrNull(i))
			return;
		nodesDataSentTo.add(i);
	}

	/**
	 * Removal has no such check; removing an identifier that is not in the set leaves it
	 * unchanged.
	 */
	public void removeNodeAppCameFrom(NetIdentifier i) {
		nodesAppCameFrom.remove(i);
	}

	public void removeNodeDataCameFrom(NetIdentifier i) {
		nodesDataCameFrom.remove(i);
	}

	public void removeNodeAppSentTo(NetIdentifier i) {
		nodesAppSentTo.remove(i);
	}

	public void removeNodeDataSentTo(NetIdentifier i) {
		nodesDataSentTo.remove(i);
	}

	public boolean isStoredLocaly() {
		return storedLocaly;
	}

	public void setStoredLocaly(boolean storedLocaly) {
		this.storedLocaly = storedLocaly;
	}

	/**
	 * Returns the live set, not a copy; Collections.synchronizedSet requires callers to hold the
	 * set's lock while iterating it.
	 */
	public Set<NetIdentifier> getNodesAppCameFrom() {
		return nodesAppCameFrom;
	}

	public Set<NetIdentifier> getNodesDataCameFrom() {
		return nodesDataCameFrom;
	}

	public Set<NetIdentifier> getNodesAppSentTo() {
		return nodesAppSentTo;
	}

	public Set<NetIdentifier> getNodesDataSentTo() {
		return nodesDataSentTo;
	}
}
