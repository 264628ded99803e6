/*
 * Receives TransmitCapsule objects over TCP. listen starts one accept thread on the remote
 * interface's server socket, and each accepted socket gets its own TcpControl thread that
 * deserializes capsules and hands each one to pastReceiving. The running flag is shared by the
 * accept loop and stop. stop closes the server socket, which ends the blocked accept. Handler
 * threads are kept in controls and remove themselves when their stream fails.
 */
package san.networkInterfaces;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import san.data.TransmitCapsule;
import san.localization.Localization;
import san.logging.ILogger;
import san.logging.LoggerFactory;

public class TcpListener extends NetListener {

	private static final transient Logger log = Logger.getLogger(TcpListener.class);

	/**
	 * Holds the handlers for accepted sockets. The accept thread adds to it, and each handler
	 * removes itself from its own thread when reading fails.
	 */
	private List<TcpControl> controls;
	private ServerSocket socket;
	private Thread thread;
	
	
	TcpListener(RemoteInterface remoteInterface) {
		super(remoteInterface);
		running = false;
		socket = (TcpConnection) remoteInterface.getConnection();
		controls = new LinkedList<TcpControl>();
	}
	
	
	@Override
	void listen() {
		
		// accept blocks, so the loop runs on its own thread and listen returns at once.
		thread = new Thread() {
			@Override
			public void run() {
				running = true;
				TcpControl con = null;
				try {	
					
					while (running) {
						LoggerFactory.createLogger().Log(Localization.getLocalization().getString("M000023"), ILogger.LogType.DEBUG);
						// accept waits until a peer connects. Each connection is served by a fresh
						// TcpControl thread, so the loop can go straight back to accepting.
						con = new TcpControl(socket.accept());
						controls.add(con);							
						con.start();
					}
					
				} catch (SocketException se){
					// When stop closes the server socket, the blocked accept throws
					// SocketException, so this path is also taken on an ordinary stop.
					LoggerFactory.createLogger().Log(Localization.getLocalization().getString("M000024") , ILogger.LogType.ERROR);
				} catch (IOException e) {
					Object[] values = {socket.getLocalPort() };
					LoggerFactory.createLogger().Log(Localization.getLocalization().getString("M000025", values) , ILogger.LogType.ERROR);
				} finally {
					// However the loop ends, running is cleared and the socket reference is
					// dropped.
					socket = null;
					running = false;
				}
			}
		};
		thread.start();
	}
	

	@Override
	void stop() {
		// running is cleared first so the accept loop does not begin another round once close
		// breaks its current accept.
		running = false;
		try {
			socket.close();
		} catch (IOException e) {
			LoggerFactory.createLogger().Log(Localization.getLocalization().getString("M000026"), ILogger.LogType.ERROR);
		} finally {
			// The reference is kept only if close failed and left the socket open.
			if (socket.isClosed()) {
				socket = null;
			}
		}
	}
	
	
	
	
	private class TcpControl extends Thread {
		
		private Socket socket;
		
		public TcpControl(Socket socket) {
			this.socket = socket;
		}
		
		@Override
		public void run() {
			TransmitCapsule c;
			ObjectInputStream ois;
			try {
				LoggerFactory.createLogger().Log(Localization.getLocalization().getString("M000027") , ILogger.LogType.DEBUG);
				InputStream is = socket.getInputStream();
				
				// The ObjectInputStream constructor blocks until the peer's stream header arrives,
				// and TcpOut writes that header when it builds its ObjectOutputStream.
				ois = new ObjectInputStream(is);
				// only the classes that a capsule is made of are read
				ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("san.data.*;san.ident.*;java.lang.String;!*"));
				LoggerFactory.createLogger().Log(Localization.getLocalization().getString("M000028") , ILogger.LogType.DEBUG);
				
								
				// Reads capsule after capsule until the stream fails. A peer closing its end shows
				// up as an EOFException, which is an IOException and ends the loop below.
				while (true) {
					c	= (TransmitCapsule) ois.readObject();
					
					// Capsules read while no receiver is set are dropped.
					if (pastReceiving != null) {
						pastReceiving.received(c);
					}
				}
			} catch (IOException e) {
				// The handler takes itself off the listener's list before its thread ends.
				TcpListener.this.controls.remove(this);
				log.error("Fall when reading socket.", e);
			} catch (ClassNotFoundException cnfe) {
				TcpListener.this.controls.remove(this);
				log.error("The TransmitCapsule was not read from the socket.",cnfe);
			}
			
		}
	}
	
}
