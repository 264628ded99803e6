/*
 * Each worker sums the Leibniz series on its own, terms 0 through 1,000,000 inclusive, and prints
 * its own result; the workers share no state.
 */
package fiber;

import san.core.IApplicationAPI;
import san.ident.Guid;

public class PiSingleFeature extends IFeature {
	
	private static final int ITERATION_COUNT = 1000000;
	
	public PiSingleFeature() {
		super("Calculating PI in separate threads with no cooperation");
	}
	
	private double piSegment(int index) {
		double segment = (double)4/(2*index+1);
		if (index % 2 != 0)
			segment = -segment;
		return segment;
	}

	protected void workerMethod(IApplicationAPI applicationAPI, Guid applicationId) throws Exception {
		println("Calculating PI with 1000000 iterations...");
		int printScale = 10000;
		double pi = 0;
		for (int i = 0; i <= ITERATION_COUNT; i++) {
			pi += piSegment(i);
			// Prints at i = 0, 10000, …, 1000000, that is, 0% through 100%.
			if (i % printScale == 0) {
				println("Progress " + i / printScale + "%");
			}
		}
		formatln("PI = %.20f", pi);		
	}
}
