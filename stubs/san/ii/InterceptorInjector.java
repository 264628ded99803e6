/*
 * Stand-in for the outside packet interceptor/injector, which this project does not hold: it puts
 * no payload onto a network, it reports each payload it is given on standard output.
 */
package san.ii;

import java.util.Arrays;

public class InterceptorInjector {

	private static final InterceptorInjector injector = new InterceptorInjector();

	public static InterceptorInjector getInterceptorInjector() {
		return injector;
	}

	public void sendPayload(Packet packet) {
		System.out.println("Payload " + packet.kind + " " + Arrays.toString(packet.params) + ": "
				+ packet.payload.length + " bytes");
	}
}
