/*
 * Declares operations on conditions identified by an int: initialize, destroy, wait with or
 * without a millisecond timeout, signal one or all, and count waiters.
 */
package san.core.fiber.api;

public interface IConditionAPI {

    public boolean conditionInitialize (int condition);
    public boolean conditionDestroy (int condition);
    public void conditionWait (int condition);
    public boolean conditionWait (int condition, long milisTimeout) throws IllegalArgumentException;
    public void conditionSignalOne (int condition);
    public void conditionSignalAll (int condition);
    public int conditionGetWaitingCount (int condition);
}
