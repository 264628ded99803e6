/*
 * Creates one RSA key pair at construction, using the provider's default key size, and hands out
 * both keys. writeKey saves any byte array to a file, so the caller chooses which key encoding is
 * written.
 */
package san.security.Crypto;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generates public/private keys and writes them to disk
 */
public class KeyGenerator {
    private PublicKey publicKey;
    private PrivateKey privateKey;

    /**
     * If RSA is unavailable, the error is only logged and both fields stay null, so the getters
     * then return null.
     */
    public KeyGenerator() {
        try {
            KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            this.publicKey = pair.getPublic();
            this.privateKey = pair.getPrivate();
        } catch(NoSuchAlgorithmException ex) {
            Logger.getLogger(KeyGenerator.class.getName()).log(Level.SEVERE, ex.getMessage());
        }
    }

    public PublicKey getPublicKey() {
        return this.publicKey;
    }

    public PrivateKey getPrivateKey() {
        return this.privateKey;
    }

    /**
     * Creates or overwrites the named file; an IOException is printed rather than thrown, so the
     * caller cannot tell that the write failed.
     */
    public void writeKey(String filename, byte[] keyContent) {
        try {
            FileOutputStream fos = new FileOutputStream(filename);
            fos.write(keyContent);
            fos.flush();
            fos.close();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }
}
