/*
 * Declares monitor operations keyed by arbitrary objects: enter, exit, two test operations, and
 * setting a monitor sequence.
 */
package san.core.fiber.api;

public interface IMonitorAPI {

    public void monitorEnter (Object monitor);
    public void monitorExit (Object monitor);
    public boolean monitorTest (Object monitor);
    public boolean monitorTestAndEnter (Object monitor);
    public void monitorSetSequence (Object[] monitorSequence);
}
