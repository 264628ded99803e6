package san.routing;

import java.util.Collection;
import java.util.Map;

import san.ident.NetIdentifier;

public interface IRoutingTableControl {
	
	Collection getDirectNeighbours();
	
	Map getRoutingRecords();
	
	void add(String description, NetIdentifier destination, NetIdentifier gateway, int metric);

	void updateMetric(NetIdentifier destination, NetIdentifier gateway, int newMetric);
	
	/**
	 * Method to remove all routes to destination.
	 * All gateways.
	 * 
	 * @param destination NetId
	 */
	void remove(NetIdentifier destination);
	
	/**
	 * Method to remove routes to destination that go over the given gateway.
	 * 
	 * @param destination NetId
	 * @param gateway NetId
	 */
	void remove(NetIdentifier destination, NetIdentifier gateway);

}
