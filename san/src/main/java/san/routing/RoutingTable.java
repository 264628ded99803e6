package san.routing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import san.ident.NetIdentifier;

public class RoutingTable implements IRoutingTableControl {

	private Router baseRouter = null;
	private Map<NetIdentifier,SortedSet<RoutingRecord>> routingRecordsMap;
	private Collection<RoutingRecord> directNeihbours;
	
	public RoutingTable(Router baseRouter) {
		this.baseRouter = baseRouter;
		routingRecordsMap = new HashMap<NetIdentifier, SortedSet<RoutingRecord>>();
		directNeihbours = new ArrayList<RoutingRecord>();
	}

	/**
	 * Metoda na pridanie routing záznamu 
	 * 
	 * @param record The routing record to insert.
	 */
	public void add(RoutingRecord record) {
		if (record == null) return;
		
		record.setAge(System.currentTimeMillis());
		SortedSet<RoutingRecord> records = routingRecordsMap.get(record.getDestination());
		
		if (records == null) {
			records = new TreeSet<RoutingRecord>(new MetricComparator());
			records.add(record);
			routingRecordsMap.put(record.getDestination(), records);
		} else {
			records.add(record);
		}
	}
	
	/** 
	 * Method for add routing record built from data in parameters.
	 * 
	 * @param description
	 * @param destination
	 * @param gateway
	 * @param metric
	 * @param netInterface
	 */
	public void add(String description,
					NetIdentifier destination,
					NetIdentifier gateway,
					int metric, 
					NetIdentifier netInterface) {
		RoutingRecord rr = new RoutingRecord();
		rr.setDescription(description);
		rr.setDestination(destination);
		rr.setGateway(gateway);
		rr.setMetric(metric);
		rr.setNetInterface(netInterface);
		add(rr);
	}
	
	@Override
	public void add(String description,
					NetIdentifier destination,
					NetIdentifier gateway,
					int metric) {
		// finds netInt. for gateway with table lookup
		NetIdentifier netInterface = getRoute(gateway).getNetInterface();
		add(description, destination, gateway, metric, netInterface);
	}
	
	
	public void addDirectNeigbour(RoutingRecord rr) {
		directNeihbours.add(rr);
		add(rr);
	}
	
	/**
	 * Remove record from routing table
	 * 
	 * @param record routing record to remove from routing table
	 */
	public void remove(RoutingRecord record) {
		
		if (record == null) return;
		
		SortedSet<RoutingRecord> records = routingRecordsMap.get(record.getDestination());
		records.remove(record);
		if (records.size() <= 0) {
			routingRecordsMap.remove(record.getDestination());
		}
		
	}
	
	/* (non-Javadoc)
	 * @see san.routing.IRoutingTableControl#remove(NetIdentifier)
	 */
	@Override
	public void remove(NetIdentifier destination) {
		if (destination == null) return;
		routingRecordsMap.remove(destination);
	}
	
	/* (non-Javadoc)
	 * @see san.routing.IRoutingTableControl#remove(NetIdentifier,NetIdentifier)
	 */
	@Override
	public void remove(NetIdentifier destination, NetIdentifier gateway) {
		if (destination == null || gateway == null) return;
		SortedSet<RoutingRecord> records = routingRecordsMap.get(destination);
		if (records == null) return;
		
		Iterator<RoutingRecord> iterator = records.iterator();
		RoutingRecord record;
		while (iterator.hasNext()) {
			record = iterator.next();
			if (record.getGateway().equals(gateway)) {
				iterator.remove();
			}
		}
		
		if (records.size() <= 0) {
			routingRecordsMap.remove(destination);
		}
	}
	
	/**
	 *  Removes all routes that has lost neighbour as gateway
	 * @param neighbour lost neighbour
	 */
	public void removeDirectNeigbour(NetIdentifier neighbour) {
		Collection<SortedSet<RoutingRecord>> recordsCollection = routingRecordsMap.values();
		Iterator<SortedSet<RoutingRecord>> reColIter = recordsCollection.iterator();
		
		while (reColIter.hasNext()) {
			SortedSet<RoutingRecord> records = reColIter.next();

			Iterator<RoutingRecord> recordIter = records.iterator();
			RoutingRecord record;
			while (recordIter.hasNext()) {
				record = recordIter.next();
				if (record.getGateway().equals(neighbour)) {
					recordIter.remove();
				}
			}
			
			if (records.size() <= 0) {
				reColIter.remove();
			}
		}
		
	}
	
	/**
	 * Method to get sorted Set of records with destination
	 * @param destination NetId
	 * 
	 * @return Sorted Set of records
	 */
	public SortedSet<RoutingRecord> getRoutes(NetIdentifier destination) {
		if (destination == null) return null;
		SortedSet<RoutingRecord> records = routingRecordsMap.get(destination);

		if (records == null || records.size() <= 0) {
			return null;
		}
		
		return records;
	}
	
	/**
	 * Method to get only the best route
	 * 
	 * @param destination NetId
	 * @return Routing Record
	 */
	public RoutingRecord getRoute(NetIdentifier destination) {
		if (destination == null) return null;
		SortedSet<RoutingRecord> records = routingRecordsMap.get(destination);
		
		if (records == null || records.size() <= 0) {
			return null;
		}
		
		return records.first();
	}

	/**
	 * @return the directNeihbours
	 */
	@Override
	public Collection<RoutingRecord> getDirectNeighbours() {
		if (directNeihbours.size() > 0) {
			return directNeihbours;
		} else {
			return null;
		}
	}

	/**
	 * @return the routingRecordsMap
	 */
	@Override
	public Map<NetIdentifier, SortedSet<RoutingRecord>> getRoutingRecords() {
		return routingRecordsMap;
	}

	
	@Override
	public void updateMetric(NetIdentifier destination, NetIdentifier gateway, int newMetric) {
		if (destination == null || gateway == null) return;
		
		SortedSet<RoutingRecord> records = routingRecordsMap.get(destination);
		if (records == null) return;
		
		// a record whose metric changes leaves the sorted set and comes back at its new place
		List<RoutingRecord> updated = new ArrayList<RoutingRecord>();
		Iterator<RoutingRecord> iterator = records.iterator();
		RoutingRecord rr;
		while (iterator.hasNext()) {
			rr = iterator.next();
			if (rr.getGateway().equals(gateway)) {
				iterator.remove();
				rr.setMetric(newMetric);
				updated.add(rr);
			}
		}
		records.addAll(updated);
	}
	

	public Router getBaseRouter() {
		return baseRouter;
	}



	public void setBaseRouter(Router baseRouter) {
		this.baseRouter = baseRouter;
	}



	private class MetricComparator implements Comparator<RoutingRecord> {

		@Override
		public int compare(RoutingRecord o1, RoutingRecord o2) {
			int metric = o1.getMetric() - o2.getMetric();
			// routes of equal metric are told apart by their gateways
			return metric != 0 ? metric : o1.getGateway().compareTo(o2.getGateway());
		}
		
		
	}
	
	
}
