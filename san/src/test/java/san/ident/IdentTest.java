/*
 * Checks the identifier types by value. Guid text form is upper-case hex in groups of 8-4-4-4-12,
 * and parsing that text gives back the same value and bytes. Guid order follows the first
 * differing byte. NetIdentifier equality and comparison need both the address and the network to
 * match. CodePkgIdent prints two lower-case hex digits per byte and can be rebuilt from that text.
 */
package san.ident;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import san.Utility;

class IdentTest {

	@Test
	void guidTextFormRoundTripsAndKeysMaps() {
		Guid guid = Guid.randomGuid();
		String text = guid.toString();
		assertTrue(text.matches("[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}"), text);
		// Parsing accepts lower-case hex even though toString writes upper case.
		Guid parsed = Guid.parseGuid(text.toLowerCase());
		assertEquals(guid, parsed);
		assertArrayEquals(guid.toByte(), parsed.toByte());
		Map<Guid, String> map = new HashMap<>();
		map.put(guid, "found");
		// The parsed copy finds the map entry, so equals and hashCode use the value, not the
		// instance.
		assertEquals("found", map.get(parsed));
	}

	@Test
	void guidsAreOrderedByTheirFirstDifferingByte() {
		Guid low = Guid.parseGuid("10000000-0000-0000-0000-000000000000");
		Guid high = Guid.parseGuid("20000000-0000-0000-0000-000000000000");
		// The first bytes 0x10 and 0x20 decide the order, because the remaining bytes are equal.
		assertTrue(low.compareTo(high) < 0 && high.compareTo(low) > 0);
		assertEquals(0, low.compareTo(Guid.parseGuid(low.toString())));
	}

	@Test
	void guidRejectsBadText() {
		assertThrows(NumberFormatException.class, () -> Guid.parseGuid("12345678-1234"));
		// The text is rejected both for being too short and for the non-hex 'g'.
		assertThrows(NumberFormatException.class, () -> Guid.parseGuid("1234567g-1234-1234-1234-123456789012"));
	}

	@Test
	void netIdentifiersAreEqualByValueAndComparedToZeroOnlyThen() {
		Guid address = Guid.randomGuid();
		Guid network = Guid.randomGuid();
		NetIdentifier one = new NetIdentifier(address, network);
		// Built from parsed copies, so equality cannot depend on sharing the same Guid objects.
		NetIdentifier same = new NetIdentifier(Guid.parseGuid(address.toString()), Guid.parseGuid(network.toString()));
		NetIdentifier otherAddress = new NetIdentifier(Guid.randomGuid(), network);
		NetIdentifier otherNetwork = new NetIdentifier(address, Guid.randomGuid());
		assertEquals(one, same);
		assertEquals(one.hashCode(), same.hashCode());
		assertEquals(0, one.compareTo(same));
		assertTrue(one.compareTo(otherAddress) != 0 && !one.equals(otherAddress));
		assertTrue(one.compareTo(otherNetwork) != 0 && !one.equals(otherNetwork));
		// Swapping the operands flips the sign of the comparison.
		assertEquals(-Integer.signum(one.compareTo(otherAddress)), Integer.signum(otherAddress.compareTo(one)));
	}

	@Test
	void codePkgIdentTextIsHexOfItsBytes() {
		byte[] bytes = { 0, 1, 0x7f, (byte) 0x80, (byte) 0xff, 0x0a, 0x10, 0x20, 0, 0, 0, 0, 0, 0, 0, 1 };
		CodePkgIdent ident = new CodePkgIdent(bytes);
		// Bytes 0x80 and 0xff print as 80 and ff, so they are treated as unsigned, and 0 prints as
		// 00.
		assertEquals("00017f80ff0a10200000000000000001", ident.toString());
		assertEquals(ident, new CodePkgIdent(Utility.fromHexString(ident.toString())));
		assertEquals(ident.hashCode(), new CodePkgIdent(bytes.clone()).hashCode());
	}
}
