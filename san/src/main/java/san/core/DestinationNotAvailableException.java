package san.core;

import san.ident.NetIdentifier;

/**
 * Thrown when a capsule was to be sent to a server that has no entry
 * in the routing tables.
 * 
 */
public class DestinationNotAvailableException extends Exception {
    /** destination/host */
    private NetIdentifier destination;

    /**
     * Creates exception
     *
     * @param msg string   
     * @param   destination  to which should send capsuly
     */
    public DestinationNotAvailableException(String msg, NetIdentifier destination) {
        super(msg);
        // The destination is stored as given and may be null.
        this.destination = destination;
    }

    /**
     * Returns the ID of the destination server,
     * to which should send capsuly
     *
     * @return destination  to which should send capsuly
     */
    public NetIdentifier getDestination() {
        return destination;
    }

    /**
     * Returns message
     *
     * @return message of exception
     */
    public String toString() {
        // Only the message is returned, without the class name that Throwable.toString would
        // prepend.
        return getMessage();
    }
}
