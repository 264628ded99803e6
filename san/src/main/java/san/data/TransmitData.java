package san.data;

import java.io.Serializable;

/**
 * Data load carried by a capsule or sent between processes.
 */
public class TransmitData implements Serializable {

	private final byte[] data;

	public TransmitData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
