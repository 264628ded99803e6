/*
 * A NetOut for UDP whose send throws a RuntimeException for every capsule.
 */
package san.networkInterfaces;

import san.data.TransmitCapsule;

public class UdpOut extends NetOut {

	
	UdpOut(RemoteInterface remoteInterface) {
		super(remoteInterface);
		
	}
	
	
	
	@Override
	public void send(TransmitCapsule bc) {
		throw new RuntimeException("Not implemented");
	}
}
