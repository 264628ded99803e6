package san.incomingQueue;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.log4j.Logger;

import san.codeDistribution.strategies.CodeDistributionStrategy;
import san.core.CapsuleAddedInQueueListener;
import san.core.Kernel;
import san.data.TransmitCapsule;
import san.networkInterfaces.IConnectionChangedListener;
import san.networkInterfaces.IInterfacesChanged;
import san.networkInterfaces.IPastReceiving;
import san.networkInterfaces.NetInterface;
import san.networkInterfaces.NetInterfaces;
import san.networkInterfaces.RemoteInterface;

/**
 * Process incoming capsules.
 * When capsule gather from net is distribution capsule (program capsule), is call codeDistributionStrategy to work with capsule.
 */
public class IncomingQueue implements IConnectionChangedListener, IPastReceiving, IInterfacesChanged
{
  /**
   * Logger.
   */
  private static final transient Logger log = Logger.getLogger(IncomingQueue.class);
  /**
   * reference for kernel of p2p network application. If IncomingQueue required part of Kernel, it use
   */
  @SuppressWarnings("unused")
  private Kernel kernel = null;
  /**
   * All networks, from which this p2p network application (Kernel) can receive or send.
   */
  private NetInterfaces netInterfaces = null;
  /**
   * Queue of data capsules.
   */
  private Queue<TransmitCapsule> dataCapsules;
  /**
   * Queue of program (distribution) capsules.
   */
  private Queue<TransmitCapsule> programCapsules;

  private Collection<CapsuleAddedInQueueListener> capsuleAddedQueueListeners;
  /**
   * Strategy for code Distribution. 
   */
  private CodeDistributionStrategy codeDistributionStrategy;

  /**
   * Constructor build connection between (actualnetInterfaces). Capsule from them add to queue.
   *@param kernel see {@link #kernel kernel}
   *@param netInterfaces see {@link #netInterfaces} - Network interfaces for receiving
   *@param codeDistributionStrategy see {@link #codeDistributionStrategy}
   * 
   */
  public IncomingQueue(Kernel kernel, NetInterfaces netInterfaces, CodeDistributionStrategy codeDistributionStrategy)
  {
    this.kernel = kernel;
    this.netInterfaces = netInterfaces;
    this.netInterfaces.addInterfacesChangedListener(this);
    this.codeDistributionStrategy = codeDistributionStrategy;
    dataCapsules = new LinkedList<TransmitCapsule>();
    programCapsules = new LinkedList<TransmitCapsule>();
    capsuleAddedQueueListeners = new LinkedList<CapsuleAddedInQueueListener>();
  }

  /**
   * Wait if there are no data capsules. Take first data capsule from the queue.
   * 
   * @return First data {@link san.data.TransmitCapsule TransmitCapsule}, or null if interrupted. 
   */
  public synchronized TransmitCapsule getCapsule()
  {
    try
    {
      while (dataCapsules.size() <= 0)
      {
        wait();
      }
      /*
       * Notifies other threads.
       */
      notifyAll();
      return dataCapsules.poll();
    }
    catch (InterruptedException e)
    {
      log.debug(e);
    }
    return null;
  }

  /**
   * Wait if there are no program capsules. Get program from incoming capsules queue. 
   * @return program {@link san.data.TransmitCapsule TransmitCapsule} for code and instantion code.
   */
  public synchronized TransmitCapsule getProgramCode()
  {
    while (programCapsules.size() <= 0)
    {
      try
      {
        wait();
      }
      catch (InterruptedException e)
      {
        log.error(e);
      }
    }
    try
    {
      return programCapsules.poll();
    }
    finally
    {
      notifyAll();
    }
  }

  /**
   * RemoteInterface get informations form incoming queue.
   * Capsule is added in this method {@link #add(TransmitCapsule) add}
   */
  @Override
  public synchronized void received(TransmitCapsule capsule)
  {
    add(capsule);
  }

  /**
   * Add capsule to {@link #programCapsules} if it is application, otherwise to {@link #dataCapsules}
   * unless it is a request for application. Storing is decided by {@link #codeDistributionStrategy}.
   * @param capsule incoming capsule
   */
  private void add(TransmitCapsule capsule)
  {
    if(log.isTraceEnabled())
    {
      log.trace("add("+capsule+")");
    }
    fireCapsuleAddedInQueueListeners(capsule);
    if (codeDistributionStrategy.shouldCapsuleBeStoredInQueue(capsule))
    {
      if(log.isDebugEnabled())
      {
        log.debug("shouldCapsuleBeStoredInQueue = true");
      }
      if (capsule.isAplication())
      {
        programCapsules.add(capsule);
      } else if (!capsule.isRequestForApplication())
      {
        dataCapsules.add(capsule);
      }
      notifyAll();
    }
    else
    {
      if(log.isDebugEnabled())
      {
        log.debug("shouldCapsuleBeStoredInQueue = false");
      }
    }
    codeDistributionStrategy.dealWithCapsuleAfterQueue(capsule);
  }
  /**
   * Only stub.
   */
  public void shutDown()
  {
  }

  /**
   * 
   * @return Actual network interfaces
   */
  public NetInterfaces getNetInterfaces()
  {
    return netInterfaces;
  }

  /**
   * 
   * @param netInterfaces see {@link #netInterfaces}
   */
  public void setNetInterfaces(NetInterfaces netInterfaces)
  {
    this.netInterfaces = netInterfaces;
  }

  /* (non-Javadoc)
   * @see san.networkInterfaces.IInterfacesChanged#remoteInterfaceAdded(san.networkInterfaces.NetInterface, san.networkInterfaces.RemoteInterface)
   */
  @Override
  public void remoteInterfaceAdded(NetInterface localInterface, RemoteInterface remoteInterface)
  {
    // kdyz se pripojuji k siti tak necham aby byli nastaveny mi prijmy na tuto remoteInterface
    remoteInterface.getNetListener().setPastReceiving(this);
  }
  /* (non-Javadoc)
   * @see san.networkInterfaces.IInterfacesChanged#remoteInterfaceLost(san.networkInterfaces.NetInterface, san.networkInterfaces.RemoteInterface)
   */
  @Override
  public void remoteInterfaceLost(NetInterface localInterface, RemoteInterface remoteInterface)
  {
  }
  /* (non-Javadoc)
   * @see san.networkInterfaces.IInterfacesChanged#interfaceAdded(san.networkInterfaces.NetInterface)
   */
  @Override
  public void interfaceAdded(NetInterface newInterface)
  {
    newInterface.addConnectionChangedListener(this);
  }
  
  /* (non-Javadoc)
   * @see san.networkInterfaces.IInterfacesChanged#interfaceRemoved(san.networkInterfaces.NetInterface)
   */
  @Override
  public void interfaceRemoved(NetInterface removedInterface)
  {
    removedInterface.removeConnectionChangedListener(this);
  }
  
  private void fireCapsuleAddedInQueueListeners(TransmitCapsule capsule)
  {
    for(CapsuleAddedInQueueListener l : capsuleAddedQueueListeners)
    {
      l.capsuleAdded(capsule, IncomingQueue.class.getName());
    }
  }
  public void addCapsuleAddedInQueueListener(CapsuleAddedInQueueListener listener)
  {
    capsuleAddedQueueListeners.add(listener);
  }
}
