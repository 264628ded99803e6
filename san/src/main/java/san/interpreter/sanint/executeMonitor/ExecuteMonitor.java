package san.interpreter.sanint.executeMonitor;

import org.apache.log4j.Logger;

import san.interpreter.sanint.interpreter.SanInterpreter;

/**
 * Monitor of java virtual machine execution,
 * reports instruction counts and execution time
 */
public class ExecuteMonitor {
	/**
	 *logging
	 */
	private static final transient Logger log = Logger.getLogger(SanInterpreter.class);
	
	byte[] bytecode = null;
	int[] executeCount = null;
	int maxRepeatCount = 0;
	long executeStart = 0;
	
	/**
	 * Creates new monitor for byte code
	 * @param bytecode bytecode to be executed
	 * @param maxRepeatCount allowed number of repetitions of an instruction
	 */
	public ExecuteMonitor(byte[] bytecode, int maxRepeatCount){
		this.bytecode = bytecode;
		this.maxRepeatCount = maxRepeatCount;
		// One counter per bytecode byte, indexed by instruction offset.
		this.executeCount = new int[bytecode.length]; 
		// Elapsed time reported by getExecuteTime is measured from construction.
		this.executeStart = System.currentTimeMillis();
	}
	/**
	 * Called for each executed bytecode instruction; currently performs no check.
	 * @param index index of instruction
	 */
	public void testInstruction(int index) throws ExecuteException{
	}
	
	/**
	 * Prints total count of counted instructions
	 */
	public void totalRepeat(){
		// A long sum, so adding many int counters cannot overflow.
		long sum = 0;
		for(int i = 0; i < executeCount.length; i++){
			sum += executeCount[i];
		}
		if (log.isTraceEnabled()) {
			log.trace("Total count of instruction: " + sum);
		}
	}
	
	/**
	 * Prints how long application run
	 */
	public void getExecuteTime(boolean formatOutput){
		long timeInMiliSeconds = System.currentTimeMillis() - executeStart;
		
		if(!formatOutput){
			if (log.isTraceEnabled()) {
				log.trace("Program duration: " + timeInMiliSeconds + " milisecond(s)");
			}
		}else{
			// Integer division drops leftover milliseconds. For 3725000 ms this gives 3725 s,
			// which is 1 hour, then 125 s left, which is 2 minutes and 5 seconds.
			int timeInSeconds = (int)(timeInMiliSeconds / 1000);
			
			int hours = timeInSeconds / 3600;
			timeInSeconds = timeInSeconds - (hours * 3600);
			
			int minutes = timeInSeconds / 60;
			timeInSeconds = timeInSeconds - (minutes * 60);
			
			int seconds = timeInSeconds;
			if (log.isTraceEnabled()) {
				log.trace("Program duration: " + hours + " hour(s) " + minutes + " minute(s) " + seconds + " second(s)");
			}
		}
	}
	
}
