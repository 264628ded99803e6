/*
 * Matches all three wait overloads, notify and notifyAll on java.lang.Object and rejects each of
 * them by throwing InterpretingException when the invoke instruction runs it.
 */
package san.interpreter.sanint.fiber.override;

import san.interpreter.sanint.fiber.InterpretingException;
import san.interpreter.sanint.interpreter.InterpreterStack;
import san.interpreter.sanint.interpreter.References;

public class ObjectConditionCall extends IMethodCall {

	public ObjectConditionCall() {
		super(true);
		addClass("java.lang.Object");
		addMethod("wait", "()V");
		addMethod("wait", "(J)V");
		addMethod("wait", "(JI)V");
		addMethod("notify", "()V");
		addMethod("notifyAll", "()V");
	}

	@Override
	public void execute(final References references, final InterpreterStack interpreterStack, final san.core.Process process) throws InterpretingException {
		// The exception is thrown before any argument is read, so the interpreter stack is left as
		// it was.
		throw new InterpretingException("Object class synchronization is not supported");
	}

}
