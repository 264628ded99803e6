/*
 * Matches monitorEnter, monitorExit and monitorTest on either API interface, because compareTo
 * checks class and method independently, and during the invoke instruction only validates the
 * object argument; the return-after-execution flag is false.
 */
package san.interpreter.sanint.fiber.override;

import san.interpreter.sanint.classLoading.Reference;
import san.interpreter.sanint.fiber.InterpretingException;
import san.interpreter.sanint.fiber.monitor.MonitorValidator;
import san.interpreter.sanint.interpreter.InterpreterStack;
import san.interpreter.sanint.interpreter.References;

public class MonitorMethodCall extends IMethodCall {

	public MonitorMethodCall() {
		super(false);
		addClass("san.core.IApplicationAPI");
		addClass("san.core.ICapsuleAPI");
		addMethod("monitorEnter","(Ljava/lang/Object;)V");
		addMethod("monitorExit","(Ljava/lang/Object;)V");
		addMethod("monitorTest","(Ljava/lang/Object;)Z");
	}

	@Override
	public void execute(final References references, final InterpreterStack interpreterStack, final san.core.Process process) throws InterpretingException {
		// The reference is popped and pushed straight back, so the argument stays on the stack;
		// validation then throws for a null or non-soft object.
		final int reference = interpreterStack.readRef();
		interpreterStack.writeRef(reference);
		Reference soft = references.getReference(reference);
		MonitorValidator.validateReference(soft);
	}

}
