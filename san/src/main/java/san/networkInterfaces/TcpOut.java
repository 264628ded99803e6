/*
 * Sends TransmitCapsule objects to one remote interface as Java serialized objects, over a TCP
 * socket opened in the constructor and a single ObjectOutputStream. Any failure, whether at
 * connect or at send, is reported only through the connection-lost listeners.
 */
package san.networkInterfaces;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

import san.data.TransmitCapsule;

public class TcpOut extends NetOut {

	private static final transient Logger log = Logger.getLogger(TcpOut.class);

	Socket socket = null;
	OutputStream os = null;
	ObjectOutputStream oos = null;
	
	
	TcpOut(RemoteInterface remoteInterface) {
		super(remoteInterface);
		
		try {
			socket = new Socket(remoteInterface.getInetAddress(), remoteInterface.getPort());
			log.debug("Socket add:"+remoteInterface.getInetAddress() +", port: "+remoteInterface.getPort());
			os = socket.getOutputStream();
			// Building the ObjectOutputStream writes the stream header that the receiving
			// ObjectInputStream waits for.
			oos = new ObjectOutputStream(os);
		} catch (IOException e) {
			// connection to the remote side could not be established
			fireConnectionLostListeners();	
		}
		
	}
	
	
	
	@Override
	public void send(TransmitCapsule c) {
		
		try {
			// a connection that could not be established fails as a lost one
			if (oos == null)
				throw new IOException("not connected");
			oos.writeObject(c);
			// Flushing pushes each capsule out at once instead of leaving it in the stream
			// buffers.
			oos.flush();
			os.flush();
		
		} catch (IOException e) {
			fireConnectionLostListeners();
		}
		
	}
}
