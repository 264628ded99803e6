/*
 * Runs on each node the ping capsule is on and turns the capsule into its reply. It reads the flag
 * and send time and does nothing more unless this node is the capsule's destination. On the
 * outbound leg (flag false) it rewrites the payload as true, the send time and the local arrival
 * time, and points the capsule back at its source. When the flag is already true, the capsule is
 * home, so it passes its payload to the source application and calls finished.
 */
package belritro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import san.application.ICapsule;
import san.core.ICapsuleAPI;
import san.data.TransmitData;

public class BelriTroCapsule implements ICapsule {

	public void main(ICapsuleAPI capsuleAPI) {
		TransmitData transmitData = capsuleAPI.getDataLoad();
		// The arrival time is taken before parsing, so the reported outbound delay does not
		// include deserializing the payload.
		long targetTime = System.currentTimeMillis();
		// read data from capsule
		boolean returnBack;
		long sendTime;
		ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(transmitData.getData());
		try {
			ObjectInputStream objectInputStream = new ObjectInputStream(arrayInputStream);
			returnBack = objectInputStream.readBoolean();
			sendTime = objectInputStream.readLong();
		} catch (IOException e) {
			return;
		}
		
		// On a node that is not the destination the method returns with destination and payload
		// unchanged.
		if (!capsuleAPI.isThisServer(capsuleAPI.getDestination())) {
			return;
		}
		
		if (returnBack) {
			capsuleAPI.sendData(capsuleAPI.getSourceApplication(), transmitData);
			capsuleAPI.finished();
			return;
		}
		
		// inject transmit data to capsule
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			objectOutputStream.writeBoolean(true);
			objectOutputStream.writeLong(sendTime);
			objectOutputStream.writeLong(targetTime);
			objectOutputStream.close();
		} catch (IOException e) {
		}
		
		// change capsule destination
		capsuleAPI.setDestination(capsuleAPI.getSource());
		capsuleAPI.setDataLoad(new TransmitData(byteArrayOutputStream.toByteArray()));
	}

}
