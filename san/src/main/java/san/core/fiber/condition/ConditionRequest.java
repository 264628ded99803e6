/*
 * Holds one pending condition call: setCall posts a number and type and raises the new-call flag,
 * newCallReceived lowers it once handled, and posting again before then throws. The flag is
 * volatile and written last, so a reader seeing it set also sees that call's number and type.
 */
package san.core.fiber.condition;

public class ConditionRequest {

    public enum Type {
        INITIALIZE,
        DESTROY,
        WAIT,
        WAIT_TIMEOUT,
        SIGNAL_ONE,
        SIGNAL_ALL,
        GET_WAITING_COUNT
    }

    private volatile int condition = 0;
    private volatile Type type = null;
    private volatile boolean newCall = false;

    public int getCondition() {
        return condition;
    }

    public Type getType() {
        return type;
    }

    public boolean isNewCall() {
        return newCall;
    }

    public void setCall (int condition, Type type) {
        if (newCall) {
            throw new RuntimeException("New condition call before old call was received");
        }
        this.condition = condition;
        this.type = type;
        this.newCall = true;
    }

    public void newCallReceived() {
        newCall = false;
    }
}
