package san.core;

/**
 * Aplication storing exception. 
 *
 */
public class AplStoreException extends Exception {
    /**
     * Creates new aplication exception
     * 
     * @param message str
     */
    public AplStoreException(String message) {
        // Only the message is kept. storeLocalCodeFromFile wraps an IOException this way, so the
        // original cause is not attached.
        super(message);
    }
}
