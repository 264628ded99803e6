/*
 * Describes one remote node reached through a local interface: its address, ports, access method,
 * head flags, metric and identifier. It also holds the connection and the input and output built
 * for that method. createConnection opens a local TCP server socket or a UDP connection according
 * to the method number, and cancelConnection tears it down so a new one can be made.
 * createInputOutput builds the matching NetOut and NetListener and starts listening.
 */
package san.networkInterfaces;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;

import san.ident.NetIdentifier;
import san.localization.Localization;
import san.logging.ILogger;
import san.logging.LoggerFactory;

public class RemoteInterface{
	
	private byte[] head;
	
	private InetAddress inetAddress;
	private int port;
	private int communicationPort;
	private AccessibleMethod method=null;
	/**
	 * Route cost to this remote; starts at 1 until setMetric changes it.
	 */
	private int metric=1;
	private NetIdentifier identifier; 
	
	/**
	 * Creation time in milliseconds since the epoch, set by either constructor.
	 */
	public long created;
	
	private Connection connection=null;
	
	public RemoteInterface(){
		inetAddress = null;
		// -1 marks a port not yet known.
		port = -1;
		communicationPort = -1;
		method = null;
		created = System.currentTimeMillis();
		head = null;
	}
	
	public RemoteInterface(InetAddress address,int port,int comunnicationPort,AccessibleMethod method,byte[] head){
		inetAddress = address;
		this.port = port;
		communicationPort = comunnicationPort;
		this.method = method;
		this.head = head;
		created = System.currentTimeMillis();
	}
	
	public boolean isSet(IncomingPacket.Head headFeature){
		return IncomingPacket.isSet(head, headFeature);
	}

	public Connection createConnection(){
		// Only one connection may exist at a time; cancelConnection must run first to replace it.
		if(connection != null)
			throw new RuntimeException(Localization.getLocalization().getString("M000045"));
		
		try {
			switch(method.number){
			case AccessibleMethod.TCP:
				// Port 0 lets the operating system choose a free port, readable later through
				// getLocalPort.
				connection = new TcpConnection(0);
				break;
			case AccessibleMethod.UDP:
				connection =new UdpConnection();
				break;
			}
		} catch (SocketException e) {
			LoggerFactory.createLogger().Log(e, ILogger.LogType.ERROR);
		} catch (IOException e) {
			LoggerFactory.createLogger().Log(e, ILogger.LogType.ERROR);
		}
        // Null when the method number is neither TCP nor UDP, or when opening failed, since the
        // failure is only logged.
        return connection;
	}
	
	public void cancelConnection(){
		if(connection == null)
			return;
		try{
			if(connection instanceof ServerSocket)
				((ServerSocket)connection).close();
			else if (connection instanceof DatagramSocket){
				((DatagramSocket)connection).disconnect();
			}
			}catch(IOException ex){
				LoggerFactory.createLogger().Log(ex, ILogger.LogType.ERROR);
			}finally{
				// Cleared even when closing fails, so createConnection can run again.
				connection = null;
			}	
	}
	
	private NetOut netOut=null;
	public NetOut getNetOut(){
		return netOut;
	}
	
	private NetListener netListener=null;
	public NetListener getNetListener(){
		return netListener;
	}

	// Creates the output and listener for the chosen method and starts listening
	void createInputOutput(){
		// getMethod() must be non-null here; an unknown method number leaves netOut and
		// netListener unchanged.
		switch(getMethod().number){
		case AccessibleMethod.TCP:
			netOut=new TcpOut(this);
			break;
		case AccessibleMethod.UDP:
			netOut= new UdpOut(this);
			break;
		}
		
		switch(getMethod().number){
		case AccessibleMethod.TCP:
			netListener=new TcpListener(this);
			break;
		case AccessibleMethod.UDP:
			netListener= new UdpListener(this);
			break;
		}
		if(netListener!=null){
			netListener.listen();
		}
	}
	
	public Connection getConnection(){
		return connection;
	}
	
	@Override
	public int hashCode(){
		return inetAddress.hashCode();
	}
	
	@Override
	public boolean equals(Object arg0){
		return inetAddress.equals(((RemoteInterface)arg0).inetAddress);
	}
	
	public NetIdentifier getIdentifier(){
		return identifier;
	}
	
	public void setIdentifier(NetIdentifier identifier){
		this.identifier = identifier;
	}

	public InetAddress getInetAddress() {
		return inetAddress;
	}

	public void setInetAddress(InetAddress address) {
		this.inetAddress = address;
	}

	public AccessibleMethod getMethod() {
		return method;
	}

	public void setMethod(AccessibleMethod method) {
		this.method = method;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public byte[] getHead() {
		return head;
	}

	public void setHead(byte[] head) {
		this.head = head;
	}
	
	public void setConnection(Connection connection){
		this.connection = connection;
	}

	int getCommunicationPort() {
		return communicationPort;
	}

	void setCommunicationPort(int communicationPort) {
		this.communicationPort = communicationPort;
	}
	
	public int getMetric(){
		return metric;
	}
	
	public void setMetric(int metric){
		this.metric = metric;
	}
	
	
}
