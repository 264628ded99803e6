/*
 * Runs neighbour discovery for one local network interface over a multicast socket and keeps the
 * table of connected remote interfaces. Construction joins the multicast group and starts a timer
 * thread that periodically asks the connections solver to look for neighbours. The thread's run
 * loop turns each datagram into an IncomingPacket and passes neighbour packets from unknown nodes
 * of the same network to the solver. Each addition or removal of a remote is announced
 * synchronously to the connection-changed listeners.
 */
package san.networkInterfaces;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.PriorityQueue;

import org.apache.log4j.Logger;

import san.Utility;
import san.ident.NetIdentifier;
import san.localization.Localization;
import san.logging.ILogger;
import san.logging.LoggerFactory;

public class NetInterface extends Thread implements IConnectionLostListener{
	private final static transient Logger log = Logger.getLogger(NetInterface.class);
	
	/**
	 * Interval in milliseconds between neighbour searches; the timer thread rereads it before
	 * every sleep, so a change applies from the next cycle.
	 */
	public static long TIME_BETWEN_FINDING_NIGHBOURS = 5000;
	
	private NetIdentifier identifier;
	private NetworkInterface netInterface;
	private MulticastSocket broadcastSocket;
	private InetAddress broadcastAddress;
	private int broadcastPort;
	private PriorityQueue<AccessibleMethod> accMethod;
	private Collection<IConnectionChangedListener> connectionChangedListeners;
	/**
	 * Keyed by the remote node's identifier; this key decides whether a node counts as already
	 * connected.
	 */
	private Map<NetIdentifier,RemoteInterface> remoteInterfaces;
	private ConnectionsSolverManager conSolvMgr = null;
	
	private boolean running;

	public NetInterface(NetIdentifier identifier, NetworkInterface netInterface,InetAddress broadcastAddress,int broadcastPort){
		this.netInterface = netInterface;
		conSolvMgr = new ConnectionsSolverManager(this);
		remoteInterfaces=new Hashtable<NetIdentifier,RemoteInterface>();
		// The timer thread starts here, before the remaining fields are assigned; it sleeps one
		// interval before its first search.
		NighboursTimer nt = new NighboursTimer(TIME_BETWEN_FINDING_NIGHBOURS);
		nt.start();
		
		this.netInterface = netInterface;
		this.identifier = identifier;
		this.broadcastAddress = broadcastAddress;
		this.broadcastPort = broadcastPort;
		this.running = false;
		
		connectionChangedListeners = new LinkedList<IConnectionChangedListener>();
		this.accMethod = new PriorityQueue<AccessibleMethod>();
		try {
			broadcastSocket = new MulticastSocket(broadcastPort); 
			broadcastSocket.joinGroup(broadcastAddress);
			broadcastSocket.setBroadcast(true);
		} catch (Exception e) {
			LoggerFactory.createLogger().Log(e, ILogger.LogType.ERROR);
			// Left null when the socket cannot be created or the group cannot be joined; the error
			// is only logged.
			broadcastSocket = null;
		}
	}
	
	public void addAccessibleMethod(AccessibleMethod am){
		accMethod.add(am);
	}
	
	@Override
	public void run(){
		running = true;
		if(log.isDebugEnabled())
			log.debug("Interface running:\n" + this.getIdentifier());
		while(running){
			byte[] data = new byte[IncomingPacket.LENGHT];
			DatagramPacket dp =new DatagramPacket(data, data.length);
			IncomingPacket inPa;
			try {
				// Blocks until a datagram arrives. A fresh 40-byte buffer is used each time, so
				// longer datagrams are cut to 40 bytes and shorter ones leave zeros in the rest.
				broadcastSocket.receive(dp);
				inPa = createIncomingPacket(dp);
				if(inPa.isFindingNeighbouts()){
					findNighboursPacket(inPa);
				}else{
					LoggerFactory.createLogger().Log(Localization.getLocalization().getString("M000042"),ILogger.LogType.WARNING);
				}
			} catch (IOException e) {
				LoggerFactory.createLogger().Log(e, ILogger.LogType.ERROR);
			}
		}
		running = false;
		LoggerFactory.createLogger().Log(Localization.getLocalization().getString("M000043"), ILogger.LogType.INFORMATION);
	}
	
	private IncomingPacket createIncomingPacket(DatagramPacket dp) {
		return new IncomingPacket(dp);
	}
	
	// Packet layout: head, address guid, network guid, local port, method number
	public void sendNighbours(DatagramSocket dataSocket,InetAddress destinationAddress,int destinationPort,int localPort,AccessibleMethod thisMethod,byte[] head){
		// Each field is copied at offset i, then i advances by its length. With a 4-byte head and
		// 16-byte identifiers, the fields land at 0, 4, 20, 36 and 38, matching the offsets
		// IncomingPacket reads.
		int i=0,j=0;
		byte[] tmp;
		byte[] data = new byte[IncomingPacket.LENGHT];
		tmp = head;
		for(j=0;j<tmp.length;j++){
			data[i+j] = tmp[j];
		}
		i+=j;
		tmp = identifier.getAddress().toByte();
		for(j=0;j<tmp.length;j++){
			data[i+j] = tmp[j];
		}
		i+=j;
		tmp = identifier.getNetwork().toByte();
		for(j=0;j<tmp.length;j++){
			data[i+j] = tmp[j];
		}
		i+=j;
		tmp = Utility.intTo2ByteArray(localPort);
		for(j=0;j<tmp.length;j++){
			data[i+j] = tmp[j];
		}
		i+=j;
		tmp = Utility.intTo2ByteArray(thisMethod.number);
		for(j=0;j<tmp.length;j++){
			data[i+j] = tmp[j];
		}
		try {
			DatagramPacket packet;
			packet = new DatagramPacket(data, data.length,destinationAddress,destinationPort);
			// Send failures are logged, not thrown, so the caller cannot tell whether the packet
			// left.
			dataSocket.send(packet);
			} catch (SocketException e) {
				LoggerFactory.createLogger().Log(e, ILogger.LogType.ERROR);
			} catch (IOException e) {
				LoggerFactory.createLogger().Log(e, ILogger.LogType.ERROR);
		}
	}	

	/**
	 * With null, returns the queue's head, the least method by its ordering. Otherwise it returns
	 * the element the iterator yields right after the one whose number matches previous, or null
	 * when previous is the last one or not present.
	 */
	public AccessibleMethod getNextBestMethod(AccessibleMethod previous){
		if(previous == null)
			return accMethod.peek();
		boolean set = false;
		Iterator<AccessibleMethod> iter = accMethod.iterator();
		while(iter.hasNext()){
			AccessibleMethod element = iter.next();
			if(set)
				return element;
			if(element.number == previous.number)
				set = true;
		}
		return null;
	}
	
	private void findNeighbours(){
		conSolvMgr.findNighbours();
	}
	
	/**
	 * Ignores nodes already in the remote table and nodes whose network identifier differs from
	 * this interface's; only the rest reach the connections solver.
	 */
	void findNighboursPacket(IncomingPacket inPacket){
		if(!isConnectionWith(inPacket.getIdentifier())){ 
			if(isPossibleToConnectWith(inPacket.getIdentifier())){
				this.conSolvMgr.findNighboursPacket(inPacket);
			}
		}
	}
	
	public boolean isConnectionWith(NetIdentifier node){
		return remoteInterfaces.containsKey(node);
	}
	public boolean isPossibleToConnectWith(NetIdentifier node){
		return identifier.getNetwork().equals(node.getNetwork());
	}
	
	/**
	 * A remote with the same identifier is replaced, and listeners are told of the addition either
	 * way.
	 */
	public void addRemoteInterface(RemoteInterface ri){
		remoteInterfaces.put(ri.getIdentifier(), ri);
		fireConnectionAdded(ri);
	}

	public Map<NetIdentifier, RemoteInterface> getRemoteInterfaces() {
		return remoteInterfaces;
	}

	private class NighboursTimer{
		private boolean runnning;
		private long time;
		private Thread t;
		
		public NighboursTimer(long time){
			this.time = time;
			t = new Thread(){
				@Override
				public void run() {
					try {
						// The flag is checked only after a full sleep and search, so stop() takes
						// effect up to one interval later.
						while(runnning){
							Thread.sleep(TIME_BETWEN_FINDING_NIGHBOURS);
							findNeighbours();
						}
					} catch (InterruptedException e) {
						LoggerFactory.createLogger().Log(Localization.getLocalization().getString("M000044"), ILogger.LogType.ERROR);
					}
				}
			};
		}
		public void start(){
			runnning = true;
			t.start();
		}
		public void stop(){
			this.runnning=false;
		}
	}
	
	public InetAddress getBroadcastAddress() {
		return broadcastAddress;
	}
	
	public int getBroadcastPort() {
		return broadcastPort;
	}

	public boolean isAccessiable(AccessibleMethod as){
		return accMethod.contains(as);
	}
	
	
	public NetIdentifier getIdentifier() {
		return identifier;
	}

	public boolean isRunning(){
		return running;
	}

	@Override
	public void connectionLost(Object sender, RemoteInterface remoteInterface) {
		removeRemoteInterface(remoteInterface);
		fireConnectionLost(remoteInterface);
	}
	
	private void removeRemoteInterface(RemoteInterface remoteInterface){
		remoteInterfaces.remove(remoteInterface.getIdentifier());
		remoteInterface.cancelConnection();
	}
	
	public void addConnectionChangedListener(IConnectionChangedListener listener){
		connectionChangedListeners.add(listener);
	}
	
	public void removeConnectionChangedListener(IConnectionChangedListener listener){
		connectionChangedListeners.remove(listener);
	}
	
	private void fireConnectionAdded(RemoteInterface remoteInterface){
		for(IConnectionChangedListener listener:connectionChangedListeners){
			listener.remoteInterfaceAdded(this, remoteInterface);
		}
	}
	
	private void fireConnectionLost(RemoteInterface remoteInterface){
		for(IConnectionChangedListener listener:connectionChangedListeners){
			listener.remoteInterfaceLost(this,remoteInterface);
		}
	}
	
}
