package san.ident;

import java.io.Serializable;
import java.util.Random;

/**
 * Class represents global unique identifier as standard UUID.
 * 
 * UUID started with xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx
 */
public class Guid implements Comparable<Guid>, Serializable {
	private byte[] guid;// in UUID first component is most significant

	public static final int LENGHT = 16;// guid lenght in bytes
	// will be treated as byte array in every operation

	private Guid() {
		this.guid = null;
	}

	/**
	 * Create new guid (always 16 bytes of information).
	 * 
	 * @param guid - guid byte array
	 */
	public Guid(byte[] guid) {
		this.guid = guid;
	}

	/**
	 * Create new guid with copying information from other.
	 * 
	 * @param guid - other guid to copy from
	 */
	public Guid(Guid guid) {
		this.guid = new byte[guid.guid.length];
		for (int i = 0; i < guid.guid.length; i++) {
			this.guid[i] = guid.guid[i];
		}
	}

	/**
	 * Creates new random guid.
	 * 
	 * @return generated random guid
	 */
	public static Guid randomGuid() {
		Random ran = new Random();
		byte[] guid = new byte[LENGHT];
		ran.nextBytes(guid);
		return new Guid(guid);
	}

	/**
	 * Return guid as byte array. The internal array is returned, not a copy.
	 * 
	 * @return array bytes
	 */
	public byte[] toByte() {
		return guid;
	}

	/**
	 * Parse guid from string. Format is in form specified in class documentation.
	 * 
	 * @param s - string to parse
	 * @return new generated guid or null if there is no guid
	 */
	public static Guid parseGuid(String s) {
		if (s == null) {
			return null;
		}
		if (s.length() != 36) {
			throw new NumberFormatException("Bad Guid string representation.");
		}

		byte[] bytes = new byte[LENGHT];
		int offset = 0;
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(s.substring(2 * i + offset, 2 * i + offset + 2), 16);
			if (i == 3 || i == 5 || i == 7 || i == 9) {
				offset++;// skip '-'
			}

		}
		Guid g = new Guid();
		g.guid = bytes;
		return g;
	}

	public int compareTo(Guid other) {
		if (guid.length != other.guid.length) {
			return guid.length - other.guid.length;
		}
		for (int i = 0; i < guid.length; i++) {
			if (guid[i] != other.guid[i]) {
				return guid[i] - other.guid[i];// the first differing byte decides
			}
		}
		return 0;// 0 is equals
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Guid) {
			Guid guid = (Guid) obj;
			if (this.guid.length != guid.guid.length) {
				return false;
			}
			for (int i = 0; i < this.guid.length; i++) {
				if (this.guid[i] != guid.guid[i]) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Return string representation of guid. Always has 16 bytes.
	 * 
	 * It looks like this: xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx
	 * 
	 * @return string representation
	 */
	@Override
	public String toString() {
		char[] val = new char[2 * guid.length + 4];// two hex digits per byte plus 4 dashes
		String hex = "0123456789ABCDEF";
		int offset = 0;
		for (int i = 0; i < guid.length; i++) {
			// why lookup table? It's faster direct char conversion (comparations ocupy time)
			int b=guid[i] & 0xFF;
			val[2 * i + offset] = hex.charAt(b >>> 4);//shift is faster than division
			val[2*i+offset+1] = hex.charAt(b & 0x0F);//and is faster than modulo
			if (i == 3 || i == 5 || i == 7 || i == 9) {
				offset++;
				val[2 * i + offset + 1] = '-';
			}
		}
		return String.valueOf(val);
	}

	@Override
	public int hashCode() {
		int hash = 0;
		for (int i = 0; i < guid.length; i++) {
			hash = hash * 3 + guid[i];
		}
		return hash;
	}
}
