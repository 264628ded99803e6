/*
 * Chooses the next gateway and the outgoing local interface for a destination, looking first in
 * the routing table and then at per-network default gateways. It listens to NetInterfaces for
 * local interfaces coming and going and records them in interfaces. It also listens to each local
 * interface for remote connections, which become neighbour routes whose gateway is the neighbour
 * itself. Losing a connection deletes every route to that neighbour and every route through it.
 */
package san.routing;

import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;

import san.ident.Guid;
import san.ident.NetIdentifier;
import san.networkInterfaces.IConnectionChangedListener;
import san.networkInterfaces.IInterfacesChanged;
import san.networkInterfaces.NetInterface;
import san.networkInterfaces.NetInterfaces;
import san.networkInterfaces.RemoteInterface;

public class Router implements IRouting , IInterfacesChanged , IConnectionChangedListener {

	private static final transient Logger log = Logger.getLogger(Router.class);
	
	private RoutingTable routingTable = null;
	
	/**
	 * Local interfaces by identifier. Both isThisNode and existOutInterface answer from these
	 * keys.
	 */
	private Map<NetIdentifier,NetInterface> interfaces;
	/**
	 * Connected remote interfaces by identifier, added and removed together with the neighbour
	 * routes.
	 */
	private Map<NetIdentifier, RemoteInterface> connections;
	
	// key = network, value = default gateway record for that network
	private Map<Guid, RoutingRecord> defaultGateways;
	
	public Router(NetInterfaces netInterfaces) {
		netInterfaces.addInterfacesChangedListener(this);
		// The table gets a back reference to this router.
		routingTable = new RoutingTable(this);
		interfaces = new Hashtable<NetIdentifier, NetInterface>();
		connections = new Hashtable<NetIdentifier, RemoteInterface>();
		defaultGateways = new Hashtable<Guid, RoutingRecord>();
	}

	@Override
	public boolean isThisNode(NetIdentifier ident) {
		
		// True only for identifiers of this node's own local interfaces, not for their remote
		// peers.
		return interfaces.containsKey(ident);
		
	}
	
	/**
	 * check if exist out interface for this identifier
	 * 
	 * @param ident identifier to resolve
	 * @return True, if exist outgoing interface
	 */
	public boolean existOutInterface(NetIdentifier ident) {
		return interfaces.containsKey(ident);
	}
	

	@Override
	public NetIdentifier getDirectionTo(NetIdentifier destination) {
		
		// The table returns its lowest-metric record, because the records for a destination are
		// sorted by metric and then by gateway; with routes through G1 at metric 3 and G2 at
		// metric 1, G2 is returned.
		RoutingRecord rr = routingTable.getRoute(destination);
		NetIdentifier result = null;
		if (rr != null) {
			return rr.getGateway();
		} else {
			// Without a route, the default gateway of the destination's own network is used.
			RoutingRecord defaultGateway = defaultGateways.get(destination.getNetwork());
			result = defaultGateway != null ? defaultGateway.getGateway() : null;
			// The fallback takes whichever network the Hashtable iterates first. With no default
			// gateways at all, the result stays null.
			if (result == null && !defaultGateways.isEmpty()) {
				// no gateway for this network, fall back to any known default gateway
				result = defaultGateways.get(defaultGateways.keySet().iterator().next()).getGateway();
			}
			log.debug("pouzivam defaulni cestu: "+result);
			return result;
		}
	}

	@Override
	public NetIdentifier getLocalNetIdentInDirection(NetIdentifier destination) {
		
		RoutingRecord rt = routingTable.getRoute(destination);
		NetIdentifier result = null;
		if (rt != null) {
			// Uses the same lookup as getDirectionTo but returns the local interface of the chosen
			// record, so for unchanged tables both methods pick the same record.
			return rt.getNetInterface();
		} else {
			RoutingRecord defaultGateway = defaultGateways.get(destination.getNetwork());
			result = defaultGateway != null ? defaultGateway.getNetInterface() : null;
			if (result == null && !defaultGateways.isEmpty()) {
				result = defaultGateways.get(defaultGateways.keySet().iterator().next()).getNetInterface();
			}
			return result;
		}
		
	}
	
	
	public RoutingTable getRoutingTable() {
		return routingTable;
	}

	
	public void setRoutingTable(RoutingTable routingTable) {
		this.routingTable = routingTable;
	}

	@Override
	public void interfaceAdded(NetInterface newInterface) {
		// Registering on the new interface lets connections made through it become neighbour
		// routes.
		interfaces.put(newInterface.getIdentifier(), newInterface);
		newInterface.addConnectionChangedListener(this);
	}

	@Override
	public void interfaceRemoved(NetInterface removedInterface) {
		interfaces.remove(removedInterface.getIdentifier());
		removedInterface.removeConnectionChangedListener(this);
	}
	
	
	@Override
	public void remoteInterfaceAdded(NetInterface localInterface,	RemoteInterface remoteInterface) {
		
		connections.put(remoteInterface.getIdentifier(), remoteInterface);
		// A neighbour is its own gateway, so the route reaches it directly through localInterface
		// at the remote interface's metric.
		RoutingRecord rr = new RoutingRecord();
		rr.setDescription("Neighbour");
		rr.setDestination(remoteInterface.getIdentifier());
		rr.setGateway(remoteInterface.getIdentifier());
		rr.setNetInterface(localInterface.getIdentifier());
		rr.setMetric(remoteInterface.getMetric());
		routingTable.add(rr);
		// addDirectNeigbour adds the same record to the table again. The TreeSet treats equal
		// metric and gateway as the same element, so it keeps one copy and only the age is
		// refreshed.
		routingTable.addDirectNeigbour(rr);
	}

	@Override
	public void remoteInterfaceLost(NetInterface localInterface,	RemoteInterface remoteInterface) {
		
		connections.remove(remoteInterface.getIdentifier());
		// Routes to the lost neighbour go first. Then removeDirectNeigbour deletes every route
		// that uses it as gateway and drops destinations left with no routes.
		routingTable.remove(remoteInterface.getIdentifier());	
		routingTable.removeDirectNeigbour(remoteInterface.getIdentifier());
	}


	public RoutingRecord getDefaultGateway(Guid net) {
		return defaultGateways.get(net);
	}


	public void setDefaultGateway(Guid net ,
									NetIdentifier defaultGatewayDestination,
									NetIdentifier localInterfaceForDefaultGateway) {

		
		RoutingRecord defaultGateway = new RoutingRecord();
		defaultGateway.setDescription("default gateway");
		defaultGateway.setGateway(defaultGatewayDestination);
		defaultGateway.setNetInterface(localInterfaceForDefaultGateway);
		// The record has no destination set; it is reached only through its network key in
		// defaultGateways.
		defaultGateway.setMetric(-1);
		// A second call for the same network replaces the earlier default gateway.
		defaultGateways.put(net, defaultGateway);
	}

	public Map<Guid, RoutingRecord> getDefaultGateways() {
		return defaultGateways;
	}
	
	
}
