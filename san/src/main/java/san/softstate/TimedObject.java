package san.softstate;

/**
 * Value kept by the soft state until the time it expires.
 */
public class TimedObject {

    private final Object object;

    /** Expiry time in milliseconds since the epoch. */
    private final long expires;

    public TimedObject(Object object, long expires) {
        this.object = object;
        this.expires = expires;
    }

    public Object getObject() {
        return object;
    }

    public long getExpires() {
        return expires;
    }
}
