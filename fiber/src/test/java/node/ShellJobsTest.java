package node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * One node runs init and its shell; the jobs are typed into its console.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShellJobsTest {

	static Node node;

	@BeforeAll
	static void startNode() throws Exception {
		node = Node.start("shell jobs", "");
		node.waitFor("> ");
	}

	@AfterAll
	static void stopNode() throws InterruptedException {
		node.close();
	}

	@Test
	@Order(1)
	void startWithShippedSettingsShowsServerNameAndPrompt() throws Exception {
		try (Node shipped = new Node("Node A", Node.ROOT, "san/conf/node.xml")) {
			shipped.waitFor("> ");
			shipped.type("echo up");
			shipped.waitFor("up > ");
		}
	}

	@Test
	@Order(2)
	void echo() throws Exception {
		node.type("echo hello world");
		node.waitFor("hello world > ");
	}

	@Test
	@Order(3)
	void whoamiLoginWhoami() throws Exception {
		node.type("run whoami");
		String out = node.waitFor("I am anonymous.");
		assertTrue(out.contains("app guid ") && out.contains("WhoAmI Guid: "), out);
		node.type("run login alice secret");
		assertTrue(node.waitFor("alice logged.").contains("Login Guid: "));
		node.type("run whoami");
		node.waitFor("I am alice.");
	}

	@Test
	@Order(4)
	void fiberMonitorFeature() throws Exception {
		node.type("run fiber M 3");
		node.waitFor("Farmer: Starting");
		node.waitFor("Worker 2: Ended");
		node.waitFor("Shared counter value is 30 (expected 30)");
	}

	@Test
	@Order(5)
	void storeThenRunStoredPackage() throws Exception {
		File spk = File.createTempFile("whoami2", ".spk");
		renamePackage(Node.BUILT_REPOSITORY.listFiles((d, n) -> n.startsWith("whoami_"))[0], "whoami2", spk);
		node.type("store " + spk);
		node.waitFor("Application was stored with identificator:\n");
		String ident = node.waitFor("\n").trim();
		assertTrue(ident.matches("[0-9a-f]{32}"), ident);
		node.type("run whoami2");
		node.waitFor("I am alice.");
	}

	@Test
	@Order(6)
	void exitStopsNode() throws Exception {
		node.typeLine("exit");
		assertTrue(node.waitForExit());
		assertEquals(0, node.exitValue());
	}

	/**
	 * Copies a code package with another Package-Name.
	 */
	static void renamePackage(File from, String name, File to) throws Exception {
		try (ZipFile zip = new ZipFile(from); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(to))) {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				byte[] data = Node.readAll(zip.getInputStream(entry));
				if (entry.getName().equals("META-INF/MANIFEST.MF")) {
					data = new String(data, StandardCharsets.UTF_8)
							.replaceFirst("Package-Name: \\w+", "Package-Name: " + name).getBytes(StandardCharsets.UTF_8);
				}
				out.putNextEntry(new ZipEntry(entry.getName()));
				out.write(data);
			}
		}
	}
}
