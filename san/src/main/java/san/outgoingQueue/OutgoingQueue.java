/*
 * Buffers outgoing TransmitCapsule objects and sends them from its own thread. add enqueues under
 * the object's lock and wakes the thread, and run takes capsules one at a time and passes each to
 * the NetOut registered for the capsule's getOver() identifier. The map from remote identifiers to
 * NetOut objects is kept current by connection events, for which the queue registers on each local
 * interface that NetInterfaces reports. Per-kind counters are updated as capsules leave the queue.
 */
package san.outgoingQueue;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.apache.log4j.Logger;

import san.core.CapsuleAddedInQueueListener;
import san.data.TransmitCapsule;
import san.ident.NetIdentifier;
import san.logging.ILogger;
import san.logging.LoggerFactory;
import san.networkInterfaces.IConnectionChangedListener;
import san.networkInterfaces.IInterfacesChanged;
import san.networkInterfaces.NetInterface;
import san.networkInterfaces.NetInterfaces;
import san.networkInterfaces.NetOut;
import san.networkInterfaces.RemoteInterface;

public class OutgoingQueue extends Thread implements IConnectionChangedListener, IInterfacesChanged {

	private static final transient Logger log = Logger.getLogger(OutgoingQueue.class);


	
	public static final int TCP = 0;
	public static final int UDP = 1;

	
	private NetInterfaces netInterfaces = null;
	/**
	 * Keyed by remote interface identifier. Being a Hashtable, its get, put and remove are
	 * synchronized between the event callbacks and the sending thread.
	 */
	private Map<NetIdentifier, NetOut> netOutMap;
	private boolean running;
	private Queue<TransmitCapsule> queue;
	
	private Collection<CapsuleAddedInQueueListener> capsuleAddedQueueListeners = new LinkedList<CapsuleAddedInQueueListener>(); 
	
	
	private long dataCapsulesSentCount = 0;
	private long appCapsulesSentCount = 0;
	private long appReqCapsulesSentCount = 0;
	
	
	public OutgoingQueue(NetInterfaces netInterfaces) {
		
		this.netInterfaces = netInterfaces;
		// Registering here means interfaces added later also get this queue as connection
		// listener, through interfaceAdded.
		this.netInterfaces.addInterfacesChangedListener(this);
		queue = new LinkedList<TransmitCapsule>();
		running = false;
		netOutMap = new Hashtable<NetIdentifier, NetOut>();
		capsuleAddedQueueListeners = new LinkedList<CapsuleAddedInQueueListener>();
	}
	

	
	public synchronized void add(TransmitCapsule c) {
		// Listeners run before the capsule is queued and while the lock is held, so a slow
		// listener delays both add and get.
		fireCapsuleAddedInQueueListeners(c);
		queue.add(c);
		// Wakes the sending thread waiting in get.
		notifyAll();
	}
	
	
	private synchronized TransmitCapsule get() {
		try {
			while (queue.size() <=0) wait();
			TransmitCapsule capsule = queue.poll();
			// Counting happens as the capsule leaves the queue, before run looks for its NetOut.
			// Application capsules are checked first, then requests for applications, and
			// everything else counts as data.
			if(capsule.isAplication()) {
				appCapsulesSentCount++;
			} else if(capsule.isRequestForApplication()){
				appReqCapsulesSentCount++;
			} else {
				dataCapsulesSentCount++;
			}
			return capsule;
		} catch (InterruptedException e) {
			// On interrupt the error is logged and null is returned, which run skips before
			// calling get again.
			LoggerFactory.createLogger().Log(e,ILogger.LogType.ERROR);
		}
		return null;
	}
	
	private byte[] toByte(char[] translate) {
		byte[] tmp = new byte[translate.length];
		for (int i = 0; i < tmp.length; i++) {
			tmp[i] = (byte) (translate[i] - '0');
		}
		return tmp;
	}
	
	
	@Override
	public void run() {
		running = true;
		
		NetOut out = null;
		while (running) {
			
			TransmitCapsule c = get();
			if (c != null) {
				
				// An identifier whose connection was lost has no entry after remoteInterfaceLost,
				// so such a capsule is logged below and dropped.
				out = netOutMap.get(c.getOver());
				
				if (out != null) {
					// send runs outside the queue lock, so add can go on while a capsule is being
					// written.
					out.send(c);
					if (log.isDebugEnabled()) log.debug("run("+c+") SENT!");
				} else {
					log.error("run("+c+") ERROR! no NetOut for 'over' address");
				}
			}
			
		}
	}
	
	
	public boolean isRunning() {
		return running;
	}

	public NetInterfaces getNetInterfaces() {
		return netInterfaces;
	}
	
	
	@Override
	public void remoteInterfaceAdded(NetInterface localInterface,	RemoteInterface remoteInterface) {
		// A newly connected remote interface replaces any NetOut stored under the same identifier.
		netOutMap.put(remoteInterface.getIdentifier(), remoteInterface.getNetOut());
	}

	
	@Override
	public void remoteInterfaceLost(NetInterface localInterface,	RemoteInterface remoteInterface) {
		netOutMap.remove(remoteInterface.getIdentifier());
	}
 
	
	@Override
	public void interfaceAdded(NetInterface newInterface) {
		// Subscribes to this interface's connection events, which fill and empty netOutMap.
		newInterface.addConnectionChangedListener(this);
	}


	
	
	@Override
	public void interfaceRemoved(NetInterface removedInterface) {
		removedInterface.removeConnectionChangedListener(this);
	}



	private void fireCapsuleAddedInQueueListeners(TransmitCapsule capsule) {
		for (CapsuleAddedInQueueListener l : capsuleAddedQueueListeners) {
			l.capsuleAdded(capsule, OutgoingQueue.class.getName());
	    }
	}



	public void addCapsuleAddedInQueueListener(CapsuleAddedInQueueListener listener) {
		capsuleAddedQueueListeners.add(listener);
	}



	public long getDataCapsulesSentCount() {
		return dataCapsulesSentCount;
	}



	public long getAppCapsulesSentCount() {
		return appCapsulesSentCount;
	}



	public long getAppReqCapsulesSentCount() {
		return appReqCapsulesSentCount;
	}

}
