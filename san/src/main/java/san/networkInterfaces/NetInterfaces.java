/*
 * Registry of the local network interfaces, keyed by their identifiers, that tells registered
 * listeners when one is added or removed.
 */
package san.networkInterfaces;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import san.ident.NetIdentifier;

public class  NetInterfaces{
	private Map<NetIdentifier,NetInterface> netInterfaces;
	private Collection<IInterfacesChanged> interfaceChangedListeners;

	public NetInterfaces(){
		netInterfaces = new HashMap<NetIdentifier, NetInterface>();
		interfaceChangedListeners = new LinkedList<IInterfacesChanged>();
	}
	
	public void addNetInterface(NetInterface netInterface){
		// An interface whose identifier is already present replaces the old one; only the added
		// event fires, with no removal event for the replaced interface.
		netInterfaces.put(netInterface.getIdentifier(), netInterface);
		fireInterfaceAdded(netInterface);
	}
	
	public void remmoveNetInterface(NetIdentifier identifier){
		NetInterface interfc = netInterfaces.remove(identifier);
		// Listeners are told only when the identifier was present.
		if(interfc != null)
			fireInterfaceRemoved(interfc);
	}
	
	/**
	 * Returns the live map, so changes made through it skip the listeners.
	 */
	public Map<NetIdentifier,NetInterface> getNetInterfaces(){
		return netInterfaces;
	}
	
	public void addInterfacesChangedListener(IInterfacesChanged listener){
		interfaceChangedListeners.add(listener);
	}
	
	public void removeInterfaceChangedListener(IInterfacesChanged listener){
		interfaceChangedListeners.remove(listener);
	}
	
	private void fireInterfaceRemoved(NetInterface interfc){
		for(IInterfacesChanged listener:interfaceChangedListeners){
			listener.interfaceRemoved(interfc);
		}
	}
	private void fireInterfaceAdded(NetInterface interfc){
		for(IInterfacesChanged listener:interfaceChangedListeners){
			listener.interfaceAdded(interfc);
		}
	}
}
