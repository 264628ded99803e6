/*
 * Checks Router and RoutingTable path choice. For a destination, the router returns the gateway of
 * the least-metric route. When a destination has no route, it falls back to a default gateway. The
 * table keeps routes of equal metric side by side and re-sorts them when a metric changes. The
 * port helpers are also checked: ports are carried in exactly two bytes.
 */
package san.routing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import san.Utility;
import san.ident.Guid;
import san.ident.NetIdentifier;
import san.networkInterfaces.NetInterfaces;

class RoutingTest {

	static NetIdentifier node(Guid network) {
		return new NetIdentifier(Guid.randomGuid(), network);
	}

	@Test
	void routeGoesOverTheGatewayOfLeastMetricElseADefaultGateway() {
		Guid network = Guid.randomGuid();
		Guid otherNetwork = Guid.randomGuid();
		NetIdentifier local = node(network);
		NetIdentifier near = node(network);
		NetIdentifier far = node(network);
		NetIdentifier farGateway = node(network);
		Router router = new Router(new NetInterfaces());
		RoutingTable table = router.getRoutingTable();
		// An empty table with no default gateway gives null.
		assertNull(router.getDirectionTo(far));
		table.add("neighbour", near, near, 1, local);
		table.add("through near", far, near, 2, local);
		table.add("long way", far, farGateway, 5, local);
		// Metric 2 through near beats metric 5 through farGateway.
		assertEquals(near, router.getDirectionTo(far));
		assertEquals(local, router.getLocalNetIdentInDirection(far));
		table.remove(far, near);
		assertEquals(farGateway, router.getDirectionTo(far));
		NetIdentifier gateway = node(otherNetwork);
		router.setDefaultGateway(otherNetwork, gateway, local);
		assertEquals(gateway, router.getDirectionTo(node(otherNetwork)));
		// The default gateway is also used for a network with no default gateway of its own.
		assertEquals(gateway, router.getDirectionTo(node(Guid.randomGuid())));
	}

	@Test
	void routesOfEqualMetricAreKeptAndAMetricChangeReordersThem() {
		Guid network = Guid.randomGuid();
		NetIdentifier local = node(network);
		NetIdentifier far = node(network);
		NetIdentifier first = node(network);
		NetIdentifier second = node(network);
		Router router = new Router(new NetInterfaces());
		RoutingTable table = router.getRoutingTable();
		// Removing a route, or updating the metric of a route that does not exist yet, passes
		// without an exception.
		table.remove(far, first);
		table.updateMetric(far, first, 1);
		table.add("first way", far, first, 3, local);
		table.add("second way", far, second, 3, local);
		assertEquals(2, table.getRoutingRecords().get(far).size());
		table.updateMetric(far, second, 1);
		assertEquals(second, router.getDirectionTo(far));
		table.updateMetric(far, second, 9);
		// Raising the metric to 9 puts first, at metric 3, back in front.
		assertEquals(first, router.getDirectionTo(far));
		table.remove(far, first);
		assertEquals(second, router.getDirectionTo(far));
	}

	@Test
	void portsTravelInTwoBytes() {
		for (int port : new int[] { 0, 255, 256, 4446, 65535 }) {
			byte[] bytes = Utility.intTo2ByteArray(port);
			assertEquals(2, bytes.length);
			assertEquals(port, Utility.array2BytesToInt(bytes));
		}
		// 4446 = 0x11 × 256 + 0x5e, so the high byte comes first.
		assertArrayEquals(new byte[] { 0x11, 0x5e }, Utility.intTo2ByteArray(4446));
	}
}
