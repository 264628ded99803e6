package tunnel;

import san.application.ICapsule;
import san.core.ICapsuleAPI;
import san.ident.Guid;

/**
 * Sends its data load to the application whose guid it carries.
 */
public class TunnelCapsule implements ICapsule {

	public void main(ICapsuleAPI capsuleAPI) {
		Guid target = Guid.parseGuid(new String(capsuleAPI.getDataLoad().getData()));
		capsuleAPI.sendData(target, capsuleAPI.getDataLoad());
		capsuleAPI.finished();
	}
}
