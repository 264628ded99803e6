/*
 * Turns key files or raw byte arrays into RSA keys through one shared KeyFactory. The filename
 * overloads read the whole file with getKeyData and pass the bytes on to the byte-array overloads.
 * Private keys must be PKCS#8-encoded and public keys X.509-encoded, which are the formats
 * getEncoded returns for standard Java RSA keys.
 */
package san.security.Crypto;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Used to read key materials in from disk and build RSA keys from
 * the raw bytes.
 */
public class KeyReader {

    private KeyFactory keyFactory;

    /**
     * If the RSA factory cannot be created, the error is only printed and keyFactory stays null
     * for every later key method.
     */
    public KeyReader() {
        try {
            this.keyFactory = KeyFactory.getInstance("RSA");
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads one byte at a time until read returns -1, so an empty file yields an empty array.
     */
    private byte[] getKeyData(String filename) throws Exception {
        FileInputStream fis = new FileInputStream(filename);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int b;
        while((b = fis.read()) != -1)
            baos.write(b);
        fis.close();
        baos.flush();
        baos.close();
        return baos.toByteArray();
    }

    public PrivateKey getPrivateKey(String filename) throws Exception {
        byte[] keyData = this.getKeyData(filename);

        return this.getPrivateKey(keyData);
    }

    public PrivateKey getPrivateKey(byte[] keyData) throws Exception {
        PKCS8EncodedKeySpec encodedPrivateKey = new PKCS8EncodedKeySpec(keyData);
        PrivateKey privateKey = keyFactory.generatePrivate(encodedPrivateKey);

        return privateKey;
    }

    public PublicKey getPublicKey(String filename) throws Exception {
        byte[] keyData = this.getKeyData(filename);

        return this.getPublicKey(keyData);
    }

    public PublicKey getPublicKey(byte[] keyData) throws Exception {
        X509EncodedKeySpec encodedPublicKey = new X509EncodedKeySpec(keyData);
        PublicKey publicKey = keyFactory.generatePublic(encodedPublicKey);
        
        return publicKey;
    }
}
