package remoteShell;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class OneCommandParserTest {

	static Command parse(String line) throws ParseException {
		OneCommandParser parser = new OneCommandParser(line);
		parser.parse();
		return parser.getCommand();
	}

	@Test
	void splitsNameAndAttributesAtSpaces() throws ParseException {
		Command command = parse("  run   fiber M 3  ");
		assertEquals("run", command.getCommandName());
		assertArrayEquals(new String[] { "fiber", "M", "3" }, command.getAttributes());
	}

	@Test
	void quotedTextIsOneAttribute() throws ParseException {
		Command command = parse("echo \"a  b\" c");
		assertEquals("echo", command.getCommandName());
		assertArrayEquals(new String[] { "a  b", "c" }, command.getAttributes());
	}

	@Test
	void unpairedQuoteIsAParseError() {
		assertEquals("Missed '\"'", assertThrows(ParseException.class, () -> parse("echo \"a")).getMessage());
	}

	@Test
	void spacesOnlyGiveTheEmptyCommand() throws ParseException {
		Command command = parse("   ");
		assertEquals("", command.getCommandName());
		assertEquals(0, command.getAttributes().length);
	}
}
