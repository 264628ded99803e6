/*
 * Base for the sending side of a connection to one remote interface. Subclasses implement send()
 * and report a broken link to the registered connection-lost listeners.
 */
package san.networkInterfaces;

import java.util.Collection;
import java.util.LinkedList;

import san.data.TransmitCapsule;

public abstract class NetOut{
	
	private Collection<IConnectionLostListener> connectionLostListeners;
	/**
	 * The remote this output writes to; setRemoteInterface may swap it.
	 */
	RemoteInterface remoteInterface=null;
	
	NetOut(RemoteInterface remoteInterface){
		this.remoteInterface = remoteInterface;
		this.connectionLostListeners=new LinkedList<IConnectionLostListener>();
	}
	
	public abstract void send(TransmitCapsule tc);

	public void addConnectionLostListener(IConnectionLostListener conLostList) {
		connectionLostListeners.add(conLostList);		
	}
	
	public void removeConnectionLostListener(IConnectionLostListener conLostList) {
		connectionLostListeners.remove(conLostList);		
	}
	
	/**
	 * Passes this sender and its remote interface to each listener in registration order.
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
