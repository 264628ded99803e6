package san.networkInterfaces;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;

import org.apache.log4j.Logger;

import san.ident.NetIdentifier;
import san.localization.Localization;
import san.logging.ILogger.LogType;
import san.logging.LoggerFactory;
import san.networkInterfaces.IncomingPacket.Head;

/**
 * Each find neighbours packet is handled in different thread. The actual
 * solving is here. One solver per target message.
 * 
 */
public class ConnectionSolver extends Thread {
	private static final transient Logger log = Logger.getLogger(ConnectionSolver.class);
	/** Maximum time while can't solver be inactive. */
	public static final int TIME_OUT = 1000;
	/** Time of last action of this solver. */
	private Date lastUsed;
	/**
	 * Net interface that runs this solver.
	 */
	private NetInterface netInterface = null;

	/** Socket used by this solver. */
	private DatagramSocket dataSocket;

	/** Packet from before it gets here and it's associating with solver. */
	private IncomingPacket inPacket = null;

	/** Is solver running. */
	private boolean running;

	/**
	 * Connection that was important when received packet. It gets here to eliminate
	 * "blind jumps".
	 */
	private RemoteInterface previous = null;

	/** Address to where I'm going. */
	private NetIdentifier addressTo;

	private ConnectionsSolverManager manager = null;

	/**
	 * Constructor where packet, net interface and solver manager is transfered.
	 * 
	 * @param manager      - solver handler
	 * @param netInterface - counting net interfaces
	 * @param inPacket     - incoming packet
	 */
	public ConnectionSolver(ConnectionsSolverManager manager, NetInterface netInterface, IncomingPacket inPacket) {
		this.netInterface = netInterface;
		this.manager = manager;
		this.inPacket = inPacket;
		this.addressTo = inPacket.getIdentifier();
		this.lastUsed = new Date();
	}

	@Override
	public void run() {
		try {
			running = true;
			dataSocket = new DatagramSocket();
			sendResponze();// crete connetions, send find neighbours to all ...

			// now handle other parts - wait in loop - sending packets out of timeout or
			// receiving action
			byte[] data = new byte[IncomingPacket.LENGHT];
			DatagramPacket dp = new DatagramPacket(data, data.length);
			while (running) {// run till something happens
				dataSocket.setSoTimeout(TIME_OUT);// broadcast packets comes with some delay - 1 sec
				// problem - stop in receive

				dataSocket.receive(dp);
				inPacket = new IncomingPacket(dp);

				lastUsed = new Date();// update last active time

				sendResponze();// send responses, create connections, send find neighbours to all others(not this
								// subnet)
			}
		} catch (SocketTimeoutException e) {
			// timeout - stop everything
			running = false;
			return;
		} catch (SocketException e) {
			LoggerFactory.createLogger().Log(Localization.getLocalization().getString("M000032") + " " + e,
					LogType.ERROR);
			running = false;
			return;
		} catch (IOException e) {// really strange
			LoggerFactory.createLogger().Log(Localization.getLocalization().getString("M000033") + " " + e,
					LogType.ERROR);
			running = false;
			return;
		} finally {// always ensure to close socket, connections, socket stream
			closeConnection();
			removeFromConMgr();
		}
	}

	/**
	 * Send to whole nighbourhood find_neighbuts packet, filling in last responded
	 * packet.
	 */
	private void sendResponze() {
		// create remote interface
		RemoteInterface ri = new RemoteInterface();
		ri.setIdentifier(inPacket.getIdentifier());
		ri.setInetAddress(inPacket.getFromAddress());
		ri.setCommunicationPort(inPacket.getFromPort());

		ri.setHead(inPacket.getHead());// sasiedzi
		ri.setMethod(inPacket.getMethod());
		ri.setPort(inPacket.getPort());
		// head = 0 - start, head = FIND - request, head = ACCEPT + FIND - set finall
		// connection
		byte[] head = { 0, 0, 0, 0 };
		IncomingPacket.setHeadBit(head, Head.FIND_NEIGHBOURS, true);

		if (previous != null) {
			ri.setConnection(previous.getConnection());
			// to jest to samo polaczenie
			if (previous.getMethod().number == ri.getMethod().number) {
				if (ri.isSet(Head.ACCEPT)) {
					// accept - "connection live" (other side accepts)
					this.addNewRemoteInterface(ri);
					running = false;
					return;
				} else {
					// send responze - set accept
					IncomingPacket.setHeadBit(head, Head.ACCEPT, true);
					this.sendResponze(ri.getInetAddress(), ri.getCommunicationPort(), netInterface.getIdentifier(),
							ri.getConnection().getLocalPort(), ri.getMethod(), head);

					// final remote interface added
					this.addNewRemoteInterface(ri);
					running = false;
					return;
				}
			} else {
				// connection r is not to reuse - analyse it
				// last method is accebile for r
				if (netInterface.isAccessiable(ri.getMethod())) {
					IncomingPacket.setHeadBit(head, Head.ACCEPT, true);
					this.sendResponze(ri.getInetAddress(), ri.getCommunicationPort(), netInterface.getIdentifier(),
							ri.getConnection().getLocalPort(), ri.getMethod(), head);

					// final remote interface added
					this.addNewRemoteInterface(ri);
					running = false;
					return;
				} else {// last method isn't accesible
					AccessibleMethod am = netInterface.getNextBestMethod(ri.getMethod());
					if (am != null) {
						previous.cancelConnection();
						// neighbourhood connection, find neighbour and change connections
						ri.cancelConnection();// this removes communication port and only connection port is setup with
												// correct value
						ri.setMethod(am);
						LoggerFactory.createLogger().Log("  previous - " + previous.getMethod().number + " current - "
								+ ri.getMethod().number, LogType.DEBUG);
						ri.createConnection();// this time another method
						// this send responze will just update last connection in neighbours work
						this.sendResponze(ri.getInetAddress(), ri.getCommunicationPort(), netInterface.getIdentifier(),
								ri.getConnection().getLocalPort(), ri.getMethod(), head);
						previous = ri;
					} else {
						// if not accept and not accessiable then let it die
						Object[] values = { ri.getIdentifier() };
						LoggerFactory.createLogger().Log(
								Localization.getLocalization().getString("M000034", values),
								LogType.ERROR);
					}
				}
			}
		} else {
			// create connection and send find_neighbours, previous = r
			if (netInterface.isAccessiable(ri.getMethod())) {
				ri.createConnection();
				this.sendResponze(ri.getInetAddress(), ri.getCommunicationPort(), netInterface.getIdentifier(),
						ri.getConnection().getLocalPort(), ri.getMethod(), head);

				previous = ri;
			} else {
				// try another method
				LoggerFactory.createLogger().Log(" finding another", LogType.DEBUG);
				AccessibleMethod am = netInterface.getNextBestMethod(ri.getMethod());
				if (am != null) {
					LoggerFactory.createLogger().Log("  require - " + ri.getMethod().number + " found - " + am.number,
							LogType.DEBUG);
					ri.setMethod(am);
					ri.createConnection();
					// this send responze will just update last connection in neighbours work
					this.sendResponze(ri.getInetAddress(), ri.getCommunicationPort(), netInterface.getIdentifier(),
							ri.getConnection().getLocalPort(), ri.getMethod(), head);
					previous = ri;
				} else {
					// if not accept and not accessiable then let it die
					Object[] values = { ri.getIdentifier() };
					LoggerFactory.createLogger().Log(
							Localization.getLocalization().getString("M000034", values),
							LogType.ERROR);
				}
			}
		}
	}

	/**
	 * Send responze to connected remote interface.
	 * 
	 * @param to         - whom responze
	 * @param port       - on which port of host
	 * @param ident      - id of host
	 * @param thisPort   - port of net interface
	 * @param thisMethod - access method to send
	 * @param head       - data in packet
	 */
	private void sendResponze(InetAddress to, int port, NetIdentifier ident, int thisPort, AccessibleMethod thisMethod,
			byte[] head) {
		netInterface.sendNighbours(dataSocket, to, port, thisPort, thisMethod, head);
	}

	/**
	 * Add new remote interface to net interface.
	 * 
	 * @param ri - new remote interface
	 */
	private void addNewRemoteInterface(RemoteInterface ri) {
		if (log.isTraceEnabled()) {
			log.trace("addNewRemoteInterface(\n" + ri.getIdentifier() + ")");
		}
		previous = null;
		// when connected remote interface is connected - start managing data
		ri.createInputOutput();// now is started managing packets
		netInterface.addRemoteInterface(ri);
	}

	public Date getLastUsed() {
		return lastUsed;
	}

	public NetIdentifier getAddressTo() {
		return addressTo;
	}

	void closeConnection() {
		running = false;
		if (previous != null && previous.getConnection() != null) {
			previous.cancelConnection();
		}
		if (dataSocket != null) {
			dataSocket.close();
		}
	}

	private void removeFromConMgr() {
		manager.solverEnded(this);// when socket closed - solver should be removed
	}
}
