/*
 * Declares a millisecond sleep that may reject its argument, and yield.
 */
package san.core.fiber.api;

public interface ISleepAPI {

    public void sleep (long milliseconds) throws IllegalArgumentException;
    public void yield ();
}
