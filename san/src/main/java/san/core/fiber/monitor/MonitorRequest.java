/*
 * Holds one pending monitor call of a process. The caller sets the monitor and type with setCall,
 * and the manager reads them and clears newCall with newCallReceived. The fields are volatile, so
 * each thread reads the latest written values.
 */
package san.core.fiber.monitor;

public class MonitorRequest
{
	public enum Type {
		ENTER,
		EXIT,
		TEST,
		TEST_AND_ENTER
	}
	
	private volatile Object monitor = null;
	private volatile Object[] monitorSequenceArray = null;
	private volatile Type type = null;
	private volatile boolean newCall = false;
	
	public Object getMonitor() {
		return monitor;
	}
	
	public Object[] getMonitorSequenceArray() {
		return monitorSequenceArray;
	}
	
	public Type getType() {
		return type;
	}
	
	public boolean isNewCall() {
		return newCall;
	}

	public void setCall(Object monitor, Type type) {
		// A second call before the first was received throws, so an unhandled call is never
		// overwritten.
		if (newCall) {
			throw new RuntimeException("New monitor call before old call was received");
		}
		this.monitor = monitor;
		this.type = type;
		newCall = true;
	}
	
	public void setMonitorSequenceArray(Object[] monitorSequenceArray) {
		// The array is copied, so later changes to the caller's array do not alter the sequence; a
		// null argument throws NullPointerException.
		this.monitorSequenceArray = new Object[monitorSequenceArray.length];
		System.arraycopy(monitorSequenceArray, 0, this.monitorSequenceArray, 0, monitorSequenceArray.length);
	}
	
	public void newCallReceived() {
		newCall = false;
	}
}
