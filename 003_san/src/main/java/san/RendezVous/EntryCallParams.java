package san.RendezVous;

/**
 * Carries one entry call from a caller to a server. The caller waits on this object until
 * setResult clears the waiting flag.
 */
public class EntryCallParams {

	private boolean waitingForResult = true;
	private String entryName;
	private Object param;
	private Object result = null;
	
	public EntryCallParams(String name, Object param){
		entryName = name;
		this.param = param;
	}
	
	public String getEntryName() {
		return entryName;
	}

	public Object getParam() {
		return param;
	}

	public Object getResult() {
		return result;
	}
	
	public synchronized boolean isWaitingForResult() {
		return waitingForResult;
	}
	
	public synchronized void setResult(Object result) {
		this.result = result;
		waitingForResult = false;
		notify();
	}
}
