package san.interpreter.sanint.fiber.override;

import san.interpreter.sanint.fiber.InterpretingException;
import san.interpreter.sanint.interpreter.InterpreterStack;
import san.interpreter.sanint.interpreter.References;

/**
 * An interpreted class that extends Thread runs in a fiber, never as a thread of its own, so the
 * Thread constructor, which would set up a host thread, is skipped.
 */
public class ThreadInitMethodCall extends IMethodCall {

	public ThreadInitMethodCall() {
		super(true, "java.lang.Thread.<init>", "()V");
	}

	@Override
	public void execute(final References references, final InterpreterStack interpreterStack, final san.core.Process process) throws InterpretingException {
		// Pops the object under construction.
		interpreterStack.readRef();
	}
}
