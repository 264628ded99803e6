package san.networkInterfaces;

/**
 * Interface for listener that waits for connetions to be lost - to compute some data (
 * for example lost direction) when connection is lost.
 * 
 */
public interface IConnectionLostListener {

	/**
	 * connection lost - can happen only in one place - input / output threads
	 * 
	 * @param source
	 *            lost by - agent or interfaces
	 * @param remoteInterface
	 *            - interface over which we lost connection
	 */
	void connectionLost(Object source, RemoteInterface remoteInterface);
}
