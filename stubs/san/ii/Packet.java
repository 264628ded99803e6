/*
 * Stand-in for the outside packet interceptor/injector, which this project does not hold: a
 * packet that an application hands to it.
 */
package san.ii;

public class Packet {

	final String kind;
	final String[] params;
	final byte[] payload;

	public Packet(String kind, String[] params, byte[] payload) {
		this.kind = kind;
		this.params = params;
		this.payload = payload;
	}
}
