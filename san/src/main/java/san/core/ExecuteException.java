package san.core;

/**
 * Execution exception aplication
 * 
 */
public class ExecuteException extends Exception {
    /**
     * Creates new exception execution
     */
    public ExecuteException(String message) {
        // Only a message is carried. There is no constructor that takes a cause.
        super(message);
    }
}
