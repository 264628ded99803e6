/*
 * Tests the code-package readers, the package hash and the repository's file store. The helpers
 * hash, codePackage and zip also serve other tests: hash gives the 16-byte identifier, and
 * codePackage gives a minimal spk package as bytes. The tests build packages in temporary
 * directories, open them through SanCodePkg and BshCodePkg, and save and reload them through
 * Repository.
 */
package san.applicationRepository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import san.ident.CodePkgIdent;

public class RepositoryTest {

	/**
	 * Keeps only the first 16 bytes of the Whirlpool digest, the length of a package identifier.
	 */
	public static byte[] hash(byte[] data) {
		byte[] hash = new byte[16];
		HashCalculation nessie = new HashCalculation();
		nessie.NESSIEinit();
		nessie.NESSIEadd(data, data.length);
		nessie.NESSIEfinalize(hash);
		return hash;
	}

	/**
	 * The class entry is left empty. The package is only read for its manifest and hashed, never
	 * run.
	 */
	public static byte[] codePackage(String name) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
			zip.write(("Manifest-Version: 1.0\nPackage-Name: " + name + "\nApplication-Main-Class: a.A\n").getBytes());
			zip.putNextEntry(new ZipEntry("bin/a/A.class"));
		}
		return bytes.toByteArray();
	}

	static File zip(Path dir, String name, Map<String, String> entries) throws Exception {
		File file = dir.resolve(name).toFile();
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
			for (Map.Entry<String, String> entry : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				zip.write(entry.getValue().getBytes());
			}
		}
		return file;
	}

	@Test
	void packagesListTheirClassesAndReportMissingOnesAsNotFound(@TempDir Path dir) throws Exception {
		// LinkedHashMap keeps the entries in insertion order, so the zip lists them in that order.
		Map<String, String> entries = new LinkedHashMap<>();
		entries.put("META-INF/MANIFEST.MF", "Package-Name: calc\nApplication-Main-Class: a.A\nCapsule-Main-Class: a.ACapsule\n");
		entries.put("bin/a/A.class", "");
		entries.put("bin/a/notes.txt", "");
		entries.put("bin/a/ACapsule.class", "");
		SanCodePkg san = new SanCodePkg(new CodePackageSymLink(), zip(dir, "calc.spk", entries));
		// notes.txt is not a class and is left out. The class names keep their zip order.
		assertArrayEquals(new String[] { "a.A", "a.ACapsule" }, san.getAllFullClassNamesFromPackage());
		// Closing the returned object shows the capsule main class was found.
		san.getCapsuleMainClass().close();
		assertThrows(FileNotFoundException.class, () -> san.getClass("a", "Missing"));

		entries.clear();
		// The bsh package has only a manifest at the top level and no class entries, so both main
		// classes are missing.
		entries.put("MANIFEST.MF", "Package-Name: script\nApplication-Main-Class: a.Main\nCapsule-Main-Class: a.Cap\n");
		BshCodePkg bsh = new BshCodePkg(new CodePackageSymLink(), zip(dir, "script.bsh", entries));
		assertThrows(FileNotFoundException.class, () -> bsh.getApplicationMainClass());
		assertThrows(FileNotFoundException.class, () -> bsh.getCapsuleMainClass());
	}

	@Test
	void hashCoversEveryByteAndReadsAsIdent() {
		byte[] data = new byte[100];
		byte[] other = data.clone();
		// Only the last byte differs, so differing hashes show that the hash reads to the end of
		// the input.
		other[99] = 1;
		assertFalse(Arrays.equals(hash(data), hash(other)));
		assertEquals(16, hash(data).length);
		assertEquals(new CodePkgIdent(hash(data)).toString(), HashCalculation.hashToString(hash(data)));
	}

	@Test
	void savedPackageIsNamedByPackageNameAndIdentAndFoundAfterRestart(@TempDir Path dir) throws Exception {
		byte[] data = codePackage("calc");
		CodePkgIdent ident = new CodePkgIdent(hash(data));
		// Built with no kernel. The repository is used only for files here.
		Repository repository = new Repository(null);
		repository.setRepositoryDir(dir.toString());
		repository.saveCodePkg(ident, data, "spk", true);
		// The file is named by package name and identifier: "calc_" plus the identifier's hex
		// digits, then ".spk".
		assertTrue(new File(dir.toFile(), "calc_" + ident + ".spk").exists());

		// A second repository on the same directory finds the package by name and by identifier
		// from the file alone.
		Repository restarted = new Repository(null);
		restarted.setRepositoryDir(dir.toString());
		assertEquals(ident, restarted.getCodePkg("calc").getPkgIdentification());
		assertEquals("calc", restarted.getCodePkg(ident).getPkgName());
		assertNull(restarted.getCodePkg("other"));
		// Saving wrote exactly one file into the directory.
		assertEquals(1, Files.list(dir).count());
	}
}
