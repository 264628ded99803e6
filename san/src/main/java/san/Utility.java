package san;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Conversions shared by the node's parts.
 */
public class Utility {

	public static byte[] getBytesFromFile(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * Bytes of a text of hex digits, two per byte.
	 */
	public static byte[] fromHexString(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * The low 16 bits, most significant byte first.
	 */
	public static byte[] intTo2ByteArray(int value) {
		return new byte[] { (byte) (value >>> 8), (byte) value };
	}

	public static int array2BytesToInt(byte[] bytes) {
		return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
	}
}
