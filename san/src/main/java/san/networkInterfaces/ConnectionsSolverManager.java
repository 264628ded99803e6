package san.networkInterfaces;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

import san.ident.NetIdentifier;
import san.localization.Localization;
import san.logging.ILogger.LogType;
import san.logging.LoggerFactory;
import san.networkInterfaces.IncomingPacket.Head;

/**
 * Class takes on find_neighbours reply. Find_neigbours may be outer generated
 * (one of networks) or the response on find_neighbours send from this net
 * interface. ConnectionsSolverManager eliminate problems with receiving lots of
 * packets at same time. Solvers are counted and handled of time or if dead.
 * 
 */
public class ConnectionsSolverManager {

	/** Time after which remote interface will be dropped. */
	public static final long CONNECTION_TIME_OUT = 10000;

	/** Maximum time of finding neighbours when sending packets. */
	public static final int NEIGHBOURS_TIME_OUT = 1000;

	/** Time bettwen checking for time out. */
	public static final long CHECK_TIME = 1000;

	/**
	 * Net interface to control handle.
	 */
	private NetInterface netInterface = null;

	/**
	 * List with solvers. Mapped by identifier (adress of them).
	 */
	private Map<NetIdentifier, ConnectionSolver> connectionSolvers;

	/** Nighbours thread. */
	private Thread nighboursThread;

	/**
	 * Constructor - don't call this outer, should be called only from NetInterface
	 * 
	 * @param netInterface - reference to net interface (it's control)
	 */
	public ConnectionsSolverManager(NetInterface netInterface) {
		this.netInterface = netInterface;
		connectionSolvers = new Hashtable<NetIdentifier, ConnectionSolver>();
		// sets timer for solver time outs
		ConnectionTimeOutTimer ct = new ConnectionTimeOutTimer(NEIGHBOURS_TIME_OUT);
		ct.start();
	}

	/**
	 * Send FIND_NEIGHBOURS message.
	 */
	void findNighbours() {
		byte[] head = { 0, 0, 0, 0 };
		IncomingPacket.setHeadBit(head, Head.FIND_NEIGHBOURS, true);

		try {
			// each search has its own socket, so a search that still listens keeps its own
			final DatagramSocket dataSocket = new DatagramSocket();
			netInterface.sendNighbours(dataSocket, netInterface.getBroadcastAddress(), netInterface.getBroadcastPort(),
					0, netInterface.getNextBestMethod(null), head);
			// wait for responses - catch them in other thread than main
			Thread nighboursThread = new Thread() {
				@Override
				public void run() {
					nighboursThread(dataSocket);
				}
			};
			nighboursThread.start();
		} catch (SocketException e) {
			LoggerFactory.createLogger().Log(Localization.getLocalization().getString("M000036") + " " + e,
					LogType.ERROR);
		}
	}

	/**
	 * Listen neighbours thread. Until time out it reply on find_neighbours sends
	 * appropriate packets.
	 */
	private void nighboursThread(DatagramSocket dataSocket) {
		byte[] data = new byte[IncomingPacket.LENGHT];// max packet size I decided to be 40 bytes long
		DatagramPacket dp = new DatagramPacket(data, data.length);
		try {
			while (true) {
				dataSocket.setSoTimeout(NEIGHBOURS_TIME_OUT);
				dataSocket.receive(dp);
				IncomingPacket inPacket = new IncomingPacket(dp);
				findNighboursPacket(inPacket);
			}
		} catch (SocketTimeoutException ex) {
			return;
		} catch (IOException e) {
			LoggerFactory.createLogger().Log(Localization.getLocalization().getString("M000037") + " " + e,
					LogType.ERROR);
			return;
		} finally {// finally close the connection - other threads can send FIND_NEIGHBOURS
			dataSocket.close();
		}
	}

	/**
	 * Handle incoming packet.
	 * 
	 * @param inPacket - incoming packet
	 */
	void findNighboursPacket(IncomingPacket inPacket) {
		if (!inPacket.getIdentifier().equals(netInterface.getIdentifier())) {
			NetIdentifier i = inPacket.getIdentifier();
			// create solver for this find_neighbours
			ConnectionSolver s = new ConnectionSolver(this, netInterface, inPacket);
			connectionSolvers.put(i, s);
			s.start();
		}
	}

	/**
	 * Time out time ituration.
	 */
	private void checkTimeOut() {
		// iterate over a snapshot, solvers are removed while checking
		Collection<ConnectionSolver> solvers = new ArrayList<ConnectionSolver>(connectionSolvers.values());
		long currentTime = System.currentTimeMillis();
		for (ConnectionSolver cs : solvers)
			if (currentTime - cs.getLastUsed().getTime() > CONNECTION_TIME_OUT) {
				cs.closeConnection();
				LoggerFactory.createLogger().Log(Localization.getLocalization().getString("M000038"),
						LogType.DEBUG);
				connectionSolvers.remove(cs.getAddressTo());
			}
	}

	/**
	 * Solver ended or instance done - remove it from list.
	 * 
	 * @param solver - ended or gone solver
	 */
	void solverEnded(ConnectionSolver solver) {
		connectionSolvers.remove(solver.getAddressTo());
	}

	/**
	 * A simple timer thread class.
	 */
	private class ConnectionTimeOutTimer {

		/**
		 * timer is whithin this thred.
		 */
		private Thread t;

		/**
		 * If thread is running.
		 */
		private boolean runnning;

		/**
		 * Time of one ituration.
		 */
		private long time;

		/**
		 * Constructor of timer.
		 * 
		 * @param time - time of one iteration
		 */
		public ConnectionTimeOutTimer(long time) {
			this.time = time;

			t = new Thread() {
				@Override
				public void run() {
					try {
						while (runnning) {
							sleep(CHECK_TIME);
							checkTimeOut();
						}
					} catch (InterruptedException e) {
						LoggerFactory.createLogger().Log(Localization.getLocalization().getString("M000039") + " " + e,
								LogType.ERROR);
					}
				}
			};
		}

		/**
		 * Start timer activity.
		 */
		public void start() {
			runnning = true;
			t.start();
		}

		/**
		 * Interupt timer activity.
		 */
		public void stop() {
			this.runnning = false;
		}
	}

	// //////////////////////// GETTERS SETTERS //////////////////////////

	public NetInterface getNetInterface() {
		return netInterface;
	}

	public void setNetInterface(NetInterface netInterface) {
		this.netInterface = netInterface;
	}
}
