/*
 * A TCP server socket usable as a Connection; port 0 lets the system choose a free port.
 */
package san.networkInterfaces;

import java.io.IOException;
import java.net.ServerSocket;

public class TcpConnection extends ServerSocket implements Connection{

	public TcpConnection(int port) throws IOException {
		super(port);
	}

	@Override
	public int getLocalPort(){
		return super.getLocalPort();
	}

}
