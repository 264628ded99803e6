/*
 * Operations a capsule calls from its main method: read or replace its data load and destination,
 * test whether an identifier is this server, send data, and finish.
 */
package san.interpreter.sanint.test;

import san.data.TransmitData;
import san.ident.Guid;
import san.ident.NetIdentifier;

public interface ICapsuleAPI {
	void setDestination(NetIdentifier dest);
	TransmitData getDataLoad();
	void getServer();
	NetIdentifier getSource();
	void sendData(Guid toProcess, TransmitData data);
	boolean isThisServer(NetIdentifier ident);
	NetIdentifier getDestination();
	Guid getSourceApplication();
	void setDataLoad(TransmitData data);
	void finished();
}
