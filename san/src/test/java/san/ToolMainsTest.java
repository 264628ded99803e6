/*
 * Runs the CodeStoreManager and LoggerFactory mains in separate JVMs, each working in a temporary
 * directory, and checks their console output and the files they leave.
 */
package san;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import san.applicationRepository.HashCalculation;
import san.core.CodeStoreManager;

/**
 * The node's two tool mains, run as a user runs them.
 */
class ToolMainsTest {

	/**
	 * Starts the same java with the test's classpath, with the given directory as the working
	 * directory and stderr merged into stdout. All output is read before waitFor, so a full pipe
	 * cannot block the child.
	 */
	static String run(Path dir, String... mainAndArgs) throws Exception {
		String[] command = new String[mainAndArgs.length + 3];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		System.arraycopy(mainAndArgs, 0, command, 3, mainAndArgs.length);
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return out;
	}

	@Test
	void codeStoreManagerRenamesAPackageByItsHash(@TempDir Path dir) throws Exception {
		Files.write(dir.resolve("app.spk"), new byte[] { 1, 2, 3 });
		// The expected name is computed in this JVM from the same file, before the child renames
		// it.
		String hash = HashCalculation.hashToString(CodeStoreManager.computeFileHash(dir.resolve("app.spk").toString()));
		String out = run(dir, "san.core.CodeStoreManager", "app.spk");
		assertTrue(out.contains("app.spk -> app_" + hash + ".spk"), out);
		assertTrue(Files.exists(dir.resolve("app_" + hash + ".spk")));
		// With no file argument, the main prints a usage message instead of renaming.
		assertTrue(run(dir, "san.core.CodeStoreManager").contains("Please supply a file name to rename."));
	}

	@Test
	void loggerFactoryWritesItsFourMessages(@TempDir Path dir) throws Exception {
		run(dir, "san.logging.LoggerFactory");
		// log.txt is read relative to the working directory given to the child.
		String log = new String(Files.readAllBytes(dir.resolve("log.txt")));
		assertTrue(log.contains("Debug message") && log.contains("Information message")
				&& log.contains("Warning message") && log.contains("Error message"), log);
	}
}
