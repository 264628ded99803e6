package san.security.Crypto;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Handles encryption and decryption.
 */
public class CryptUtil {

    private static Cipher cipher = null;

    static {
        try {
            cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each call re-initialises the shared cipher, so no mode or key carries over from an earlier
     * call. RSA with OAEP padding (SHA-256) can only encrypt input 66 bytes shorter than the key
     * modulus; longer input throws IllegalBlockSizeException.
     */
    public static byte[] getEncryptedBytes(byte[] messageBytes, PublicKey publicKey) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] encryptedBytes = cipher.doFinal(messageBytes);
        return encryptedBytes;
    }

    /**
     * Reverses getEncryptedBytes when given the private key that pairs with the public key used
     * there.
     */
    public static byte[] getDecryptedBytes(byte[] messageBytes, PrivateKey privateKey) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException  {
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] decryptedBytes = cipher.doFinal(messageBytes);
        return decryptedBytes;
    }
}
