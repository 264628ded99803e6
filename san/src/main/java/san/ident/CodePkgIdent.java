package san.ident;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Identifier of a code package: the hash of its content.
 */
public class CodePkgIdent implements Serializable {

	private final byte[] ident;

	public CodePkgIdent(byte[] ident) {
		this.ident = ident;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CodePkgIdent && Arrays.equals(ident, ((CodePkgIdent) obj).ident);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(ident);
	}

	/**
	 * Lower-case hex digits, two per byte; part of the package's file name.
	 */
	@Override
	public String toString() {
		StringBuilder hex = new StringBuilder();
		for (byte b : ident) {
			hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return hex.toString();
	}
}
