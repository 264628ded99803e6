package san.routing;

import java.io.Serializable;

import san.ident.NetIdentifier;

public class RoutingRecord implements Serializable {

	public enum Type {
		STATIC ,
		DYNAMIC ;
	}
	
	private String description = "";
	private int metric;
	private NetIdentifier destination;
	private NetIdentifier gateway;
	private NetIdentifier netInterface;
	private long age;
	private Type type;
	
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof RoutingRecord) {
			RoutingRecord rr = (RoutingRecord)obj;
			return rr.getDestination().equals(this.destination) && rr.getGateway().equals(this.gateway);
		}
		return false;
	}


	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}


	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}


	/**
	 * @return the metric
	 */
	public int getMetric() {
		return metric;
	}


	/**
	 * @param metric the metric to set
	 */
	public void setMetric(int metric) {
		this.metric = metric;
	}


	/**
	 * @return the destination
	 */
	public NetIdentifier getDestination() {
		return destination;
	}


	/**
	 * @param destination the destination to set
	 */
	public void setDestination(NetIdentifier destination) {
		this.destination = destination;
	}


	/**
	 * @return the gateway
	 */
	public NetIdentifier getGateway() {
		return gateway;
	}


	/**
	 * @param gateway the gateway to set
	 */
	public void setGateway(NetIdentifier gateway) {
		this.gateway = gateway;
	}


	/**
	 * @return the netInterface
	 */
	public NetIdentifier getNetInterface() {
		return netInterface;
	}


	/**
	 * @param netInterface the netInterface to set
	 */
	public void setNetInterface(NetIdentifier netInterface) {
		this.netInterface = netInterface;
	}


	/**
	 * @return the age
	 */
	public long getAge() {
		return age;
	}


	/**
	 * @param age the age to set
	 */
	public void setAge(long age) {
		this.age = age;
	}


	/**
	 * 
	 * @return the type
	 */
	public Type getType() {
		return type;
	}


	/**
	 * @param type the type to set
	 */
	public void setType(Type type) {
		this.type = type;
	}
	
	

	
	
}
