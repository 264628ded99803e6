package node;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Exception handlers, object streams and static initializers of interpreted code, on one node.
 */
class InterpreterJobsTest {

	static Node node;

	@BeforeAll
	static void startNode() throws Exception {
		node = Node.start("interpreter jobs", "");
		node.waitFor("> ");
	}

	@AfterAll
	static void stopNode() throws InterruptedException {
		node.close();
	}

	@Test
	void shellReportsErrorsAndGoesOn() throws Exception {
		node.type("frobnicate");
		node.waitFor("Error in executing: This command is not supported: frobnicate\n> ");
		node.type("run nosuchapp");
		node.waitFor("Error in executing: No application nosuchapp in the repository\n> ");
		node.type("store");
		node.waitFor("Error in executing: An invalid argument of the store command.\n> ");
		node.type("echo \"a");
		node.waitFor("Error in parsing: Missed '\"'\n> ");
		node.type("run whoami");
		node.waitFor("I am anonymous.");
	}

	@Test
	void gallarioStartsAppsAndCatchesTheirFailure() throws Exception {
		node.type("run gallario 3 whoami whoami 300 a b");
		for (int i = 0; i < 3; i++) {
			node.waitFor("WhoAmI Guid: ");
		}
		node.waitFor("> ");
		node.type("run gallario 1 a b 100");
		node.waitFor("java.lang.IllegalArgumentException: bound must be positive\n> ");
	}

	@Test
	void appsCatchTheirMissingArgumentsAndAnUncaughtOneStopsOnlyItsApp() throws Exception {
		for (String app : new String[] { "fennorix", "gallario" }) {
			node.type("run " + app);
			node.waitFor("java.lang.ArrayIndexOutOfBoundsException: Index 0 out of bounds for length 0\n");
		}
		node.type("run login");
		node.waitFor("Login Guid: ");
		node.type("run whoami");
		node.waitFor("I am ");
	}

	@Test
	void objectStreamsRoundTrip() throws Exception {
		node.storeAndRun("streams", "streams.Streams");
		node.waitFor("read true 1234567890123 -7 payload 5 3:987\n");
	}

	@Test
	void instructionsGiveTheJvmResults() throws Exception {
		node.storeAndRun("opcodes", "opcodes.Opcodes");
		String out = node.waitFor("opcodes done\n");
		assertEquals("grid 2x3\nnan false false false false\nchar 200 65534\nswitch thousand far other b\nlong 5 6\n"
				+ "static 7\ninterfaces true true\nclass path true\n", out.substring(out.indexOf("grid"), out.indexOf("opcodes done")));
	}

	@Test
	void pingCatchesBadAddress() throws Exception {
		node.type("run ping x y");
		node.waitFor("java.lang.NumberFormatException: Bad Guid string representation.");
	}

	@Test
	void handlersFollowTheJvmRules() throws Exception {
		node.storeAndRun("handlers", "handlers.Handlers");
		String out = node.waitFor("handlers done\n");
		assertEquals("nested inner\ncaller deep\nhost java.lang.StringIndexOutOfBoundsException\nfinally 1 passed\ndivisor / by zero\n",
				out.substring(out.indexOf("nested"), out.indexOf("handlers done")));
	}
}
