/*
 * A DatagramSocket usable as a Connection; the no-argument constructor binds it to any free local
 * port.
 */
package san.networkInterfaces;

import java.net.DatagramSocket;
import java.net.SocketException;

public class UdpConnection extends DatagramSocket implements Connection {

	@Override
	public int getLocalPort() {
		return super.getLocalPort();
	}

	public UdpConnection() throws SocketException {
		super();
	}
	
	
	
	
}
