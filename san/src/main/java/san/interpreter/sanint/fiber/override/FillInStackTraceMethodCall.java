package san.interpreter.sanint.fiber.override;

import san.interpreter.sanint.fiber.InterpretingException;
import san.interpreter.sanint.interpreter.InterpreterStack;
import san.interpreter.sanint.interpreter.References;

/**
 * An interpreted throwable has no host stack to record, so the native fillInStackTrace(int),
 * which would need a host copy of it, is skipped and returns the throwable itself.
 */
public class FillInStackTraceMethodCall extends IMethodCall {

	public FillInStackTraceMethodCall() {
		super(true, "java.lang.Throwable.fillInStackTrace", "(I)Ljava/lang/Throwable;");
	}

	@Override
	public void execute(final References references, final InterpreterStack interpreterStack, final san.core.Process process) throws InterpretingException {
		interpreterStack.readInt();
		interpreterStack.writeRef(interpreterStack.readRef());
	}
}
