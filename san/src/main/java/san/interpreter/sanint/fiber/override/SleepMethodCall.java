/*
 * Intercepts java.lang.Thread.sleep(long) and passes the interval popped from the interpreter
 * stack to the process's sleep.
 */
package san.interpreter.sanint.fiber.override;

import san.interpreter.sanint.fiber.InterpretingException;
import san.interpreter.sanint.interpreter.InterpreterStack;
import san.interpreter.sanint.interpreter.References;

public class SleepMethodCall extends IMethodCall {

	public SleepMethodCall() {
		super(true, "java.lang.Thread.sleep", "(J)V");
	}

	@Override
	public void execute(final References references, final InterpreterStack interpreterStack, final san.core.Process process) throws InterpretingException {
		// The descriptor (J)V means one long is popped and nothing is pushed back.
		final long time = interpreterStack.readLong();
		process.sleep(time);
	}
}
