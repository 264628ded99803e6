package san.applicationRepository;

import org.bouncycastle.crypto.digests.WhirlpoolDigest;

import san.ident.CodePkgIdent;

/**
 * NESSIE hash (Whirlpool) of a code package; its first 16 bytes identify the package.
 */
public class HashCalculation {

	private final WhirlpoolDigest digest = new WhirlpoolDigest();

	public void NESSIEinit() {
		digest.reset();
	}

	/**
	 * Adds the first byteCount bytes of source.
	 */
	public void NESSIEadd(byte[] source, int byteCount) {
		digest.update(source, 0, byteCount);
	}

	/**
	 * Fills result with the start of the hash.
	 */
	public void NESSIEfinalize(byte[] result) {
		byte[] whole = new byte[digest.getDigestSize()];
		digest.doFinal(whole, 0);
		System.arraycopy(whole, 0, result, 0, result.length);
	}

	public static String hashToString(byte[] hash) {
		return new CodePkgIdent(hash).toString();
	}
}
