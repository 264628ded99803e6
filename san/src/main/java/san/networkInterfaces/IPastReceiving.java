package san.networkInterfaces;

import san.data.TransmitCapsule;

/**Ensures the capability of passing the received data.*/
public interface IPastReceiving {
	/**
	 * Takes the capsules that a NetListener passes on through its pastReceiving field.
	 */
	void received(TransmitCapsule capsule);
}
