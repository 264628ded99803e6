/*
 * Each worker prints and then sleeps for a random time under 10000 ms with Thread.sleep.
 */
package fiber;

import san.core.IApplicationAPI;
import san.ident.Guid;

public class SleepFeature extends IFeature {

	private static final long MAX_SLEEP_TIME = 10000L;
	
	public SleepFeature() {
		super("Suspending threads for given time interval with methods Thread.sleep(long) or applicationAPI.sleep(long)");
	}
	
	protected void workerMethod(IApplicationAPI applicationAPI, Guid applicationId) throws Exception {
		// Math.random is in [0, 1), so the truncated value ranges from 0 to 9999 ms; for example,
		// 0.25 gives 2500.
		long sleepTime = (long) (Math.random() * MAX_SLEEP_TIME);
		println("Sleeping for " + sleepTime + " [ms]");
		Thread.sleep(sleepTime);
	}

}
