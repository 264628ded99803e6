/*
 * Measures how long a capsule takes to reach a remote node and to come back, using the code
 * package now running as the capsule. main serializes a false flag and the send time, registers
 * this application as a data listener, sets up a condition keyed by the guid's hash, injects the
 * capsule and then blocks on that condition. receiveData runs when the capsule hands its payload
 * back: it stores the payload in a static field and signals the condition. main then reads the
 * target's timestamp from that payload and prints three intervals.
 */
package belritro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;

import san.application.IApplication;
import san.core.DestinationNotAvailableException;
import san.core.IApplicationAPI;
import san.data.ReceiveDataListener;
import san.data.TransmitData;
import san.ident.Guid;
import san.ident.NetIdentifier;

public class BelriTro implements IApplication, ReceiveDataListener {

	private static final long TIMEOUT = 10000L;
	/**
	 * Static so that receiveData sees the condition id and stores the reply where main reads it,
	 * whichever instance handles the callback; every instance shares these two fields.
	 */
	private static int conditionId;
	private static TransmitData transmitData;
	private PrintWriter out;

	public void main(String[] args, IApplicationAPI applicationAPI, Guid guid) {
		out = applicationAPI.getStdOut();
		out.println("+------------+");
		out.println("| Fiber ping |");
		out.println("+------------+");
		out.println();
		if (args.length != 2) {
			out.println("Usage:");
			out.println("    > run belritro <targetAddress> <targetNetwork>");
			out.println();
			return;
		}
		
		Guid targetAddress;
		Guid targetNetwork;
		try {
			targetAddress = Guid.parseGuid(args[0]);
			targetNetwork = Guid.parseGuid(args[1]);
		} catch (Exception e) {
			out.println("Target address can not be resolved");
			out.println();
			return;
		}
		
		// send fiber
		long sendTime = System.currentTimeMillis();
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			// A false flag marks the outbound leg; the capsule replies with true, this same
			// sendTime and its own arrival time.
			objectOutputStream.writeBoolean(false);
			objectOutputStream.writeLong(sendTime);
			objectOutputStream.close();
		} catch (IOException e) {
			return;
		}
		
		// wait for response
		conditionId = guid.hashCode();
		transmitData = null;
		applicationAPI.addOnSendDataListener(guid);
		applicationAPI.conditionInitialize(conditionId);
		
		try {
			applicationAPI.injectCapsule(
					applicationAPI.getExecutedCodeIdent(),
					new NetIdentifier(targetAddress, targetNetwork),
					new TransmitData(byteArrayOutputStream.toByteArray()));
		} catch (DestinationNotAvailableException e) {
			out.println("Target address can not be resolved");
			out.println();
			return;
		}
		
		// A false result is treated as the 10000 ms TIMEOUT running out with no signal from
		// receiveData.
		if (!applicationAPI.conditionWait(conditionId, TIMEOUT)) {
			out.println("Response timeout exceeded");
			out.println();
			return;
		}
		
		if (transmitData == null) {
			out.println("No data received from capsule");
			out.println();
			return;
		}
		
		ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(transmitData.getData());
		long targetTime;
		try {
			ObjectInputStream objectInputStream = new ObjectInputStream(arrayInputStream);
			// The reply holds the flag, sendTime and targetTime; the first two are skipped, and
			// the local sendTime variable is used instead.
			objectInputStream.readBoolean();
			objectInputStream.readLong();
			targetTime = objectInputStream.readLong();
		} catch (IOException e) {
			return;
		}
		
		// print results
		long receiveTime = System.currentTimeMillis();
		// Example: sendTime 1000, targetTime 1040 and receiveTime 1100 print 40 ms out, 60 ms back
		// and 100 ms overall; the first two figures mix both nodes' clocks, so they are only right
		// when those clocks agree.
		out.println("From local node to target node: " + (targetTime - sendTime) + " ms");
		out.println("From target node to local node: " + (receiveTime - targetTime) + " ms");
		out.println("Overall time:                   " + (receiveTime - sendTime) + " ms");
		out.println();
	}

	public void receiveData(Guid sender, TransmitData data, IApplicationAPI applicationAPI) {
		transmitData = data;
		applicationAPI.conditionSignalOne(conditionId);
	}

}
