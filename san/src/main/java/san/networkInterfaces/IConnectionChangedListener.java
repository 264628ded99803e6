package san.networkInterfaces;

/**
 * Connection changed listener. Connections in network interface remain dynamic,
 * so only listeners can inform about changes in connections.
 * 
 */
public interface IConnectionChangedListener {

	/**
	 * Remote interface added.
	 * 
	 * @param source - who made changes
	 * @param ri     - added connected remote interface
	 */
	void remoteInterfaceAdded(NetInterface source, RemoteInterface ri);

	/**
	 * Remote interface lost.
	 * 
	 * @param source - who made changes
	 * @param ri     - lost connected remote interface
	 */
	void remoteInterfaceLost(NetInterface source, RemoteInterface ri);
}
