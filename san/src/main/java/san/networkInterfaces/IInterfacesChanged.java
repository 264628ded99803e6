/*
 * Receives each NetInterface when it is added or removed.
 */
package san.networkInterfaces;

public interface IInterfacesChanged {
	void interfaceAdded(NetInterface iface);
	void interfaceRemoved(NetInterface iface);
}
