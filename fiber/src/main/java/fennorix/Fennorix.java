/*
 * Tunnels one payload to a remote address and network given as the first two arguments. main
 * registers for incoming data, then polls until receiveData has stored a sender and payload in the
 * shared fields. Only if that sender equals the server's init guid does it inject a capsule, built
 * from the code package now running, that carries the payload toward the tunnel end.
 */
package fennorix;

import java.io.PrintWriter;

import san.application.IApplication;
import san.core.IApplicationAPI;
import san.data.ReceiveDataListener;
import san.data.TransmitData;
import san.ident.CodePkgIdent;
import san.ident.Guid;
import san.ident.NetIdentifier;

public class Fennorix
  implements IApplication, ReceiveDataListener {

	private TransmitData received = null;	
	Guid initGuid = null;
	Guid sender = null;
  
  public void main( String[] args,
                    IApplicationAPI applicationAPI,
                    Guid guid ) {

	initGuid = applicationAPI.getServerControl().getInitGuid();
    PrintWriter out = applicationAPI.getStdOut();
    
    try {
      Guid toAddr = null;
      Guid toNet = null;
      
      NetIdentifier tunnelEnd = null;
      
      try {
        // args[0] is the address and args[1] the network; a missing argument throws
        // ArrayIndexOutOfBoundsException, which the outer catch prints instead of the return
        // below.
        toAddr = Guid.parseGuid(args[0]);
        toNet = Guid.parseGuid(args[1]);
        
        tunnelEnd = new NetIdentifier(toAddr, toNet);
      }
      catch (NumberFormatException e) {
        out.print(e);
        
        return;
      }
      
      applicationAPI.addOnSendDataListener(guid);
      // Wait until receiveData delivers the data to tunnel
      while (received == null) {
    	  Thread.sleep(1); 
      }
      
      // Only tunnel data coming from the init guid
      if(!sender.equals(initGuid)) {
    	  return;
      }
      
      CodePkgIdent capsulePkgIdent = 
        applicationAPI.getExecutedCodeIdent();
      
      applicationAPI.injectCapsule(capsulePkgIdent, tunnelEnd, received);
    }
    catch (Exception e) {
      out.println(e);
    }
  }

  public void receiveData(Guid sender, TransmitData data, IApplicationAPI applicationAPI) {
	  // sender is set before received because main stops polling once received is non-null and
	  // then reads sender at once.
	  this.sender = sender;
	  this.received = data;
  }
}
