/*
 * A NetListener for UDP that only stores the remote interface and marks itself not running.
 */
package san.networkInterfaces;

//Not implemented

public class UdpListener extends NetListener {

		
	UdpListener(RemoteInterface remoteInterface) {
		super(remoteInterface);
		running = false;
	}
	
	
	@Override
	void listen() {
		new RuntimeException("Not implemented");
	}
	

	@Override
	void stop() {
		new RuntimeException("Not implemented");
	}
}
