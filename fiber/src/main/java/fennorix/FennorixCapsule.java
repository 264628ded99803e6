/*
 * At a node other than its destination the capsule returns at once. At the destination it sends a
 * packet tagged "fennorix", whose arguments are the destination address and network and whose
 * content is the carried data, then marks itself finished.
 */
package fennorix;

import san.application.ICapsule;
import san.core.ICapsuleAPI;
import san.data.TransmitData;
import san.ii.Packet;

public class FennorixCapsule
  implements ICapsule {

  public void main(ICapsuleAPI capsuleAPI) {
    try {
      if (!capsuleAPI.isThisServer(capsuleAPI.getDestination())) {
        return;
      }
      
      TransmitData data = capsuleAPI.getDataLoad();
      // Address first, then network, the same order Fennorix takes its arguments.
      Packet p = new Packet("fennorix", new String[] {capsuleAPI.getDestination().getAddress().toString(),capsuleAPI.getDestination().getNetwork().toString()}, data.getData());

      //Send packet:
      capsuleAPI.sendPayload(p);  
      
      capsuleAPI.finished();
    }
    catch (Exception e) {
      System.out.println(e);
    }
  }

}
