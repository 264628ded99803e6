package san.RendezVous;

import san.core.Process;

/**
 * Carries one entry call from a caller to a server. The caller, and the server's process once it
 * accepts the call, stay blocked until setResult.
 */
public class EntryCallParams {

	private String entryName;
	private Object param;
	private final Process caller;
	private Process acceptor = null;
	
	public EntryCallParams(String name, Object param, Process caller){
		entryName = name;
		this.param = param;
		this.caller = caller;
	}
	
	public String getEntryName() {
		return entryName;
	}

	public Object getParam() {
		return param;
	}

	public void setAcceptor(Process acceptor) {
		this.acceptor = acceptor;
	}
	
	/**
	 * The result replaces what the caller's call returned, and both processes run again, each
	 * once it has left its CPU.
	 */
	public void setResult(Object result) {
		leftCpu(caller);
		caller.getInterpretingContext().replaceReturnValue(result);
		caller.setState(Process.State.READY_TO_RUN);
		if (acceptor != null) {
			leftCpu(acceptor);
			acceptor.setState(Process.State.READY_TO_RUN);
		}
	}

	private static void leftCpu(Process process) {
		while (process.isNowInterpreted()) {
			Thread.yield();
		}
	}
}
