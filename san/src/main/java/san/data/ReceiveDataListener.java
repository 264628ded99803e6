package san.data;

import san.core.IApplicationAPI;
import san.ident.Guid;

/**
 * Application that receives data sent to it by a capsule or another process.
 */
public interface ReceiveDataListener {

	void receiveData(Guid sender, TransmitData data, IApplicationAPI api);
}
