/*
 * Checks that an interpreter reference can serve as a monitor and returns the Java object it
 * wraps, otherwise throwing InterpretingException.
 */
package san.interpreter.sanint.fiber.monitor;

import san.interpreter.sanint.classLoading.Reference;
import san.interpreter.sanint.classLoading.SoftReference;
import san.interpreter.sanint.fiber.InterpretingException;

public class MonitorValidator {


	public static Object validateReference(final Reference reference) throws InterpretingException{
		if (reference==null || reference.isNull()) throw new InterpretingException("Synchronization on null object");
		// The cast below needs a SoftReference, so any other reference kind is rejected first.
		if (!(reference instanceof SoftReference)) throw new InterpretingException("Synchronization on non-soft object");
		final Object monitor = ((SoftReference)reference).getReference();
		// A reference that passed isNull can still wrap no object, so this is checked again.
		if (monitor==null) throw new InterpretingException("Synchronization on null object");
		return monitor;
	}
}
