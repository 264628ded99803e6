/*
 * Intercepts java.lang.Thread.yield() and passes it to the process's yield; with no arguments, the
 * interpreter stack is not touched.
 */
package san.interpreter.sanint.fiber.override;

import san.interpreter.sanint.fiber.InterpretingException;
import san.interpreter.sanint.interpreter.InterpreterStack;
import san.interpreter.sanint.interpreter.References;

public class YieldMethodCall extends IMethodCall {

	public YieldMethodCall() {
		super(true, "java.lang.Thread.yield", "()V");
	}

	@Override
	public void execute(final References references, final InterpreterStack interpreterStack, final san.core.Process process) throws InterpretingException {
		process.yield();
	}

}
