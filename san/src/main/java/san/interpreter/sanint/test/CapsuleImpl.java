/*
 * Stands in for the capsule runtime: every method prints its own name to standard output, and the
 * getters return fixed values, so a capsule's calls can be traced without a network.
 */
package san.interpreter.sanint.test;

import san.data.TransmitData;
import san.ident.Guid;
import san.ident.NetIdentifier;

public class CapsuleImpl implements ICapsuleAPI {

	public void finished() {
		System.out.println("CapsuleAPI.finished()");

	}

	public TransmitData getDataLoad() {
		System.out.println("CapsuleAPI.getDataLoad()");
		// The same four bytes come back on every call, because setDataLoad stores nothing.
		return new TransmitData(new byte[]{1,2,3,4});
	}

	public NetIdentifier getDestination() {
		System.out.println("CapsuleAPI.getDestination()");
		return null;
	}

	public void getServer() {
		System.out.println("CapsuleAPI.getServer()");
	}

	public NetIdentifier getSource() {
		System.out.println("CapsuleAPI.getSource()");
		return null;
	}

	public Guid getSourceApplication() {
		System.out.println("CapsuleAPI.getSourceApplication()");
		return null;
	}

	public boolean isThisServer(NetIdentifier ident) {
		System.out.println("CapsuleAPI.isThisServer()");
		// Answers true for any identifier, including null, so a capsule always takes its
		// on-this-server branch.
		return true;
	}

	public void sendData(Guid toProcess, TransmitData data) {
		System.out.println("CapsuleAPI.sendData()");

	}

	public void setDataLoad(TransmitData data) {
		System.out.println("CapsuleAPI.setDataLoad()");

	}

	public void setDestination(NetIdentifier dest) {
		System.out.println("CapsuleAPI.setDestination()");

	}
}
