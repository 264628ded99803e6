package san.applicationRepository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import san.ident.CodePkgIdent;

public class RepositoryTest {

	public static byte[] hash(byte[] data) {
		byte[] hash = new byte[16];
		HashCalculation nessie = new HashCalculation();
		nessie.NESSIEinit();
		nessie.NESSIEadd(data, data.length);
		nessie.NESSIEfinalize(hash);
		return hash;
	}

	public static byte[] codePackage(String name) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
			zip.write(("Manifest-Version: 1.0\nPackage-Name: " + name + "\nApplication-Main-Class: a.A\n").getBytes());
			zip.putNextEntry(new ZipEntry("bin/a/A.class"));
		}
		return bytes.toByteArray();
	}

	@Test
	void hashCoversEveryByteAndReadsAsIdent() {
		byte[] data = new byte[100];
		byte[] other = data.clone();
		other[99] = 1;
		assertFalse(Arrays.equals(hash(data), hash(other)));
		assertEquals(16, hash(data).length);
		assertEquals(new CodePkgIdent(hash(data)).toString(), HashCalculation.hashToString(hash(data)));
	}

	@Test
	void savedPackageIsNamedByPackageNameAndIdentAndFoundAfterRestart(@TempDir Path dir) throws Exception {
		byte[] data = codePackage("calc");
		CodePkgIdent ident = new CodePkgIdent(hash(data));
		Repository repository = new Repository(null);
		repository.setRepositoryDir(dir.toString());
		repository.saveCodePkg(ident, data, "spk", true);
		assertTrue(new File(dir.toFile(), "calc_" + ident + ".spk").exists());

		Repository restarted = new Repository(null);
		restarted.setRepositoryDir(dir.toString());
		assertEquals(ident, restarted.getCodePkg("calc").getPkgIdentification());
		assertEquals("calc", restarted.getCodePkg(ident).getPkgName());
		assertNull(restarted.getCodePkg("other"));
		assertEquals(1, Files.list(dir).count());
	}
}
