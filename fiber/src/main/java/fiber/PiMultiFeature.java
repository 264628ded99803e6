/*
 * Computes pi with the Leibniz series over 1,000,000 terms, splitting the terms among worker
 * threads through static state guarded by lock. beforeFarmerMethod must run first, since it
 * creates lock and resets the shared totals. Each worker claims blocks of 10,000 term indices from
 * nextIndex and sums its block outside the lock. It adds that partial sum to sharedPi when it next
 * enters the lock. afterFarmerMethod prints the combined value.
 */
package fiber;

import san.core.IApplicationAPI;
import san.ident.Guid;

public class PiMultiFeature extends IFeature {
	
	private static final int ITERATION_COUNT = 1000000;
	private static final int WORK_QUANTUM = 10000;
	
	private static Object lock;
	private static double sharedPi;
	private static int nextIndex;
	private static int lastProgress;
	
	public PiMultiFeature() {
		super("Calculating PI in separate threads with paralel cooperation");
	}
	
	private double piSegment(int index) {
		// Term i is 4/(2i+1), negated for odd i: i=0 gives 4, i=1 gives -1.333…, i=2 gives 0.8.
		double segment = (double)4/(2*index+1);
		if (index % 2 != 0)
			segment = -segment;
		return segment;
	}

	protected void workerMethod(IApplicationAPI applicationAPI, Guid applicationId) throws Exception {
		println("Calculating PI...");
		int printScale = 10000;
		int iterationCount = 0;
		double pi = 0;
		while (true) {
			int index;
			int progress;
			synchronized (lock) {
				// The previous block's sum is added on entry, and the final pass that breaks adds
				// it too, so no block is lost; the first pass adds 0.
				sharedPi += pi;
				index = nextIndex;
				if (index >= ITERATION_COUNT) {
					println("Calculating finished with " + iterationCount + " iterations");
					break;
				}
				nextIndex += WORK_QUANTUM;
				// index/10000 is a percentage of 1,000,000. lastProgress stops a value from being
				// printed twice, and -1 means nothing to print; since lastProgress starts at 0,
				// the first line printed is 1%.
				progress = index / printScale;
				if (lastProgress < progress) {
					lastProgress = progress;
				} else {
					progress = -1;
				}
			}
			if (progress != -1) {
				println("Progress " + progress + "%");
			}
			pi = 0;
			// Stops at ITERATION_COUNT if a block runs past it. iterationCount counts only this
			// worker's own terms.
			for (int i = index; i < index + WORK_QUANTUM; i++) {
				if (i < ITERATION_COUNT) {
					pi += piSegment(i);
					iterationCount++;
				} else {
					break;
				}
			}
		}
	}

	protected void beforeFarmerMethod(IApplicationAPI applicationAPI, Guid applicationId) throws Exception {
		println("Calculating PI with 1000000 iterations");
		lock = new Object();
		sharedPi = 0;
		nextIndex = 0;
		lastProgress = 0;
	}
	
	protected void afterFarmerMethod(IApplicationAPI applicationAPI, Guid applicationId) throws Exception {
		formatln("PI = %.20f",	sharedPi );
	}

}
