package node;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A node process started with its settings file, its console read through ConsoleMirror and typed
 * into with xdotool, as a user types into the window.
 */
public class Node implements AutoCloseable {

	public static final File ROOT = new File("..").getAbsoluteFile();
	public static final File BUILT_REPOSITORY = new File("target/codeRepository").getAbsoluteFile();
	static final List<String> JVM_FLAGS = Arrays.asList(
			"--add-exports", "java.xml/com.sun.org.apache.bcel.internal.classfile=ALL-UNNAMED",
			"--add-exports", "java.base/sun.reflect.generics.reflectiveObjects=ALL-UNNAMED",
			"--add-opens", "java.base/java.lang=ALL-UNNAMED",
			"--add-opens", "java.base/jdk.internal.misc=ALL-UNNAMED",
			"--add-opens", "java.base/java.util=ALL-UNNAMED",
			"--add-opens", "java.base/java.util.concurrent.atomic=ALL-UNNAMED",
			"--add-opens", "java.base/java.io=ALL-UNNAMED",
			"-Xlog:jni+resolve=off");

	/** Network namespace the nodes run in, when not null. */
	static String namespace;

	final File dir;
	private final String name;
	private final Process process;
	private final StringBuffer output = new StringBuffer();
	private final StringBuffer printed = new StringBuffer();
	private int consumed;

	/**
	 * A node named name, run in its own directory, with a copy of the built repository.
	 */
	public static Node start(String name, String settingsBody) throws Exception {
		return start(name, settingsBody, freePort());
	}

	public static Node start(String name, String settingsBody, int monitorPort) throws Exception {
		return start(name, settingsBody, monitorPort, "");
	}

	/**
	 * A node without the packages whose names start with the given prefix.
	 */
	public static Node start(String name, String settingsBody, int monitorPort, String missing) throws Exception {
		Path dir = Files.createTempDirectory("node");
		Path repository = Files.createDirectory(dir.resolve("codeRepository"));
		for (File spk : BUILT_REPOSITORY.listFiles()) {
			if (missing.isEmpty() || !spk.getName().startsWith(missing)) {
				Files.copy(spk.toPath(), repository.resolve(spk.getName()));
			}
		}
		Path settings = dir.resolve("node.xml");
		Files.write(settings, ("<node name=\"" + name + "\" repository=\"codeRepository\">"
				+ "<scheduler virtualCPUCount=\"2\" fiberInfoHttpPort=\"" + monitorPort + "\"/>"
				+ settingsBody + "</node>").getBytes());
		return new Node(name, dir.toFile(), settings.toString());
	}

	public Node(String name, File dir, String settings) throws IOException {
		this.name = name;
		this.dir = dir;
		List<String> command = new ArrayList<>();
		if (namespace != null) {
			command.addAll(Arrays.asList("ip", "netns", "exec", namespace));
		}
		command.add(System.getProperty("java.home") + "/bin/java");
		command.addAll(JVM_FLAGS);
		command.add("-cp");
		command.add(new File(ROOT, "san/target/san-1.0.jar") + File.pathSeparator
				+ new File("target/test-classes").getAbsolutePath());
		command.add(ConsoleMirror.class.getName());
		command.add(settings);
		process = new ProcessBuilder(command).directory(dir).start();
		read(process.getInputStream(), output, null);
		read(process.getErrorStream(), printed, System.err);
	}

	/**
	 * Appends what in gives to into, and passes it on to echo when not null.
	 */
	private static void read(InputStream in, StringBuffer into, PrintStream echo) {
		Thread reader = new Thread(() -> {
			try (InputStream from = in) {
				byte[] buffer = new byte[4096];
				for (int n; (n = from.read(buffer)) > 0;) {
					into.append(new String(buffer, 0, n));
					if (echo != null) {
						echo.write(buffer, 0, n);
					}
				}
			} catch (IOException e) {
				into.append(e);
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Waits until the output since the last wait holds text, and returns that output.
	 */
	public String waitFor(String text) throws InterruptedException {
		int at = waitIn(output, consumed, text);
		if (at < 0) {
			throw new AssertionError("No \"" + text + "\" in:\n" + output.substring(consumed));
		}
		String seen = output.substring(consumed, at + text.length());
		consumed = at + text.length();
		return seen;
	}

	/**
	 * Waits until the node itself has printed text; ConsoleMirror sends that to standard error.
	 */
	public void waitForPrinted(String text) throws InterruptedException {
		if (waitIn(printed, 0, text) < 0) {
			throw new AssertionError("Node " + name + " printed no \"" + text + "\"");
		}
	}

	/**
	 * Where text shows in buffer from the given index on, waiting up to 90 seconds for it; -1 when it
	 * does not.
	 */
	private static int waitIn(StringBuffer buffer, int from, String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 90000;
		int at;
		while ((at = buffer.indexOf(text, from)) < 0 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		return at;
	}

	/**
	 * Types a command line into the console window and waits until its echo shows.
	 */
	public void type(String line) throws Exception {
		typeLine(line);
		waitFor(line + "\n");
	}

	public void typeLine(String line) throws Exception {
		String window = xdotool("search", "--name", "SAN node " + name).trim().split("\n")[0];
		xdotool("windowraise", window);
		xdotool("windowfocus", window);
		xdotool("mousemove", "--window", window, "200", "380", "click", "1");
		Thread.sleep(300);
		xdotool("type", "--delay", "40", line);
		xdotool("key", "Return");
	}

	private static String xdotool(String... args) throws Exception {
		List<String> command = new ArrayList<>();
		command.add("xdotool");
		command.addAll(Arrays.asList(args));
		Process xdotool = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(readAll(xdotool.getInputStream()));
		xdotool.waitFor();
		return out;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	/**
	 * Packs the classes of a test application's Java package into a code package of that name.
	 */
	public static File codePackage(String name, String mainClass) throws IOException {
		Map<String, byte[]> entries = new LinkedHashMap<>();
		entries.put("META-INF/MANIFEST.MF", ("Manifest-Version: 1.0\nPackage-Name: " + name
				+ "\nApplication-Main-Class: " + mainClass + "\nCapsule-Main-Class: " + mainClass + "Capsule\n").getBytes());
		for (File cl : new File("target/test-classes/" + name).listFiles()) {
			entries.put("bin/" + name + "/" + cl.getName(), Files.readAllBytes(cl.toPath()));
		}
		return pack(name + ".spk", entries);
	}

	/**
	 * A zip file of the given entries, in a directory of its own.
	 */
	public static File pack(String fileName, Map<String, byte[]> entries) throws IOException {
		File file = new File(Files.createTempDirectory("package").toFile(), fileName);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				zip.write(entry.getValue());
			}
		}
		return file;
	}

	/**
	 * Stores a test application in the node's repository and runs it with the given arguments.
	 */
	public void storeAndRun(String name, String mainClass, String... args) throws Exception {
		type("store " + codePackage(name, mainClass));
		waitFor("Application was stored with identificator:");
		type(String.join(" ", "run", name, String.join(" ", args)).trim());
	}

	/**
	 * Sends the node process, the one started in this node's directory, a signal: STOP freezes
	 * the node, CONT resumes it.
	 */
	public void signal(String name) throws Exception {
		new ProcessBuilder("pkill", "-" + name, "-f", dir.getPath()).start().waitFor();
	}

	public boolean waitForExit() throws InterruptedException {
		return process.waitFor(30, TimeUnit.SECONDS);
	}

	public int exitValue() {
		return process.exitValue();
	}

	@Override
	public void close() throws InterruptedException {
		process.destroyForcibly().waitFor();
	}
}
