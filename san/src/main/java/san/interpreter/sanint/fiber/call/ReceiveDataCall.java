package san.interpreter.sanint.fiber.call;

import san.data.TransmitData;
import san.ident.Guid;

public class ReceiveDataCall extends ISpecialCall {

	/** Identifier of receiver */
	private final Guid receiverId;
	/** Identifier of sender */
	private final Guid senderId;
	/** Transmit data */
	private final TransmitData transmitData;

	/**
	 * Type is always RECEIVE_DATA. Receiver, sender and data are stored as given, with no null
	 * checks.
	 */
	public ReceiveDataCall(final Guid receiverId_, final Guid senderId_, final TransmitData transmitData_) {
		super(Type.RECEIVE_DATA);
		receiverId = receiverId_;
		senderId = senderId_;
		transmitData = transmitData_;
	}

	/**
	 * Returns identifier of receiver
	 * @return
	 */
	public Guid getReceiverId(){
		return receiverId;
	}

	/**
	 * Returns identifier of sender
	 * @return
	 */
	public Guid getSenderId(){
		return senderId;
	}

	/**
	 * Returns transmit data being received
	 * @return
	 */
	public TransmitData getTransmitData(){
		return transmitData;
	}
}
