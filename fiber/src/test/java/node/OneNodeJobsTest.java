package node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The fiber demo, rendezvous, BeanShell packages, the application API and the info monitor, on one
 * node.
 */
class OneNodeJobsTest {

	static Node node;
	static int monitorPort;

	@BeforeAll
	static void startNode() throws Exception {
		monitorPort = Node.freePort();
		node = Node.start("one node jobs", "", monitorPort);
		node.waitFor("> ");
	}

	@AfterAll
	static void stopNode() throws InterruptedException {
		node.close();
	}

	@Test
	void fiberFeatures() throws Exception {
		node.type("run fiber");
		node.waitFor("Usage:");
		node.type("run fiber Q");
		node.waitFor("Unknown feature \"Q\"");
		String[][] features = { { "S 2", "Worker 1: Sleeping for" }, { "C 3", "Worker 0: Signal all" },
				{ "N 3", "Shared counter value is " }, { "D 3", "Farmer: Joined worker 2" },
				{ "P 3", "Finished counter value is 3 (expected 3)" }, { "T 3", "Finished counter value is 3 (expected 3)" },
				{ "X 2", "Worker 1: PI = 3.14159" }, { "Y 3", "Farmer: PI = 3.14159" } };
		for (String[] feature : features) {
			node.type("run fiber " + feature[0]);
			assertTrue(node.waitFor(feature[1]).contains("Farmer: Starting"), feature[0]);
			node.waitFor("Farmer: Ended");
		}
		node.type("run fiber I");
		String info = node.waitFor("Deadlock detector sleep interval");
		assertTrue(info.contains("Scheduler info:") && info.contains("Virtual CPU count ---------------- 2"), info);
	}

	@Test
	void rendezvousServesEveryCall() throws Exception {
		node.type("run rendezvous 2 3");
		String out = node.waitFor("Odregistrovano main entry\n> ");
		int plus = 0;
		int minus = 0;
		Matcher counts = Pattern.compile("plusu: (\\d+), minusu: (\\d+)").matcher(out);
		while (counts.find()) {
			plus += Integer.parseInt(counts.group(1));
			minus += Integer.parseInt(counts.group(2));
		}
		assertEquals(300, plus, out);
		assertEquals(150, minus, out);
		for (int i = 0; i < 3; i++) {
			assertTrue(out.contains("Klient " + i + ":  OK"), out);
		}
		node.type("run rendezvous x y");
		node.waitFor("Jeden ze zadanych parametru neni cislo!");
		node.type("run rendezvous 0 1");
		node.waitFor("Chybne parametry prikazove radky");
	}

	@Test
	void beanShellPackageRunsAndAFailedOneEnds() throws Exception {
		byte[] source = Files.readAllBytes(new File("src/main/java/whoami/WhoAmI.java").toPath());
		node.type("store " + bsh("whoami2", "whoami.WhoAmI", source));
		node.waitFor("Application was stored with identificator:");
		node.type("run whoami2");
		node.waitFor("I am anonymous.");
		node.type("store " + bsh("broken", "whoami.Missing", source));
		node.waitFor("Application was stored with identificator:");
		node.type("run broken");
		node.type("echo after broken");
		node.waitFor("after broken > ");
	}

	static File bsh(String name, String mainClass, byte[] source) throws Exception {
		Map<String, byte[]> entries = new LinkedHashMap<>();
		entries.put("MANIFEST.MF", ("Package-Name: " + name + "\nApplication-Main-Class: " + mainClass + "\n").getBytes());
		entries.put("whoami/WhoAmI.java", source);
		return Node.pack(name + ".bsh", entries);
	}

	@Test
	void applicationApi() throws Exception {
		node.storeAndRun("api", "api.Api");
		node.waitFor("owner bob, parent owner anonymous\ndecrypted secret text\nlistener removed true\nsoft state kept null\nApplications: \n");
		node.waitFor("app: api\n");
	}

	@Test
	void infoMonitorPage() throws Exception {
		try (InputStream page = new URL("http://127.0.0.1:" + monitorPort + "/").openStream()) {
			String html = new String(Node.readAll(page));
			assertTrue(html.contains("Applications started count") && html.contains("Virtual CPU count"), html);
		}
	}
}
