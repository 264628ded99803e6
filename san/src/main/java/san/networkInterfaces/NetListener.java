/*
 * Base for the receiving side of a connection to one remote interface. Subclasses implement
 * listen() and stop(), hand received data to the pastReceiving target, and report a broken link
 * through fireConnectionLostListeners.
 */
package san.networkInterfaces;

import java.util.Collection;
import java.util.LinkedList;

public abstract class NetListener {

	IPastReceiving pastReceiving;
	RemoteInterface remoteInterface = null;
	private Collection<IConnectionLostListener> connectionLostListeners;
	boolean running;

	NetListener(RemoteInterface remoteInterface) {
		this.remoteInterface = remoteInterface;
		this.connectionLostListeners=new LinkedList<IConnectionLostListener>();
		// Received data has no destination until setPastReceiving supplies one.
		this.pastReceiving = null;
	}
	
	abstract void listen();
	abstract void stop();
	
	public IPastReceiving getPastReceiving() {
		return pastReceiving;
	}
	public void setPastReceiving(IPastReceiving pastReceiving) {
		this.pastReceiving = pastReceiving;
	}
	
	public void addConnectionLostListener(IConnectionLostListener conLostList) {
		connectionLostListeners.add(conLostList);		
	}
	
	public void removeConnectionLostListener(IConnectionLostListener conLostList) {
		connectionLostListeners.remove(conLostList);		
	}
	
	/**
	 * Each listener gets this listener as sender, together with the remote interface it serves.
	 */
	void fireConnectionLostListeners(){
		for(IConnectionLostListener listener:connectionLostListeners){
			listener.connectionLost(this, remoteInterface);
		}
	}
	
	public RemoteInterface getRemoteInterface() {
		return remoteInterface;
	}

	public void setRemoteInterface(RemoteInterface remoteInterface) {
		this.remoteInterface = remoteInterface;
	}
}
