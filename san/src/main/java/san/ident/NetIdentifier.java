package san.ident;

import java.io.Serializable;

/**
 * Identifier of a place in the network (source, destination, server).
 * 
 * Classes that extend this class hold remote representations of network
 * identifiers.
 */
public class NetIdentifier implements Serializable {

	private final Guid address;

	private final Guid network;

	public NetIdentifier(Guid address, Guid network) {
		this.address = address;
		this.network = network;
	}

	public Guid getAddress() {
		return address;
	}

	public Guid getNetwork() {
		return network;
	}

	/**
	 * Orders by network, then by address; 0 exactly when both are equal.
	 */
	public int compareTo(NetIdentifier other) {
		int c = network.toString().compareTo(other.network.toString());
		return c != 0 ? c : address.toString().compareTo(other.address.toString());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof NetIdentifier)) {
			return false;
		}
		NetIdentifier other = (NetIdentifier) obj;
		return address.equals(other.address) && network.equals(other.network);
	}

	@Override
	public int hashCode() {
		return address.hashCode() * 31 + network.hashCode();
	}

	@Override
	public String toString() {
		return address + "@" + network;
	}
}
