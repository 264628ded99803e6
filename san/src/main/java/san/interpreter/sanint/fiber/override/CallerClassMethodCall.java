package san.interpreter.sanint.fiber.override;

import san.interpreter.sanint.classLoading.ClassManager;
import san.interpreter.sanint.classLoading.SoftReference;
import san.interpreter.sanint.fiber.InterpretingException;
import san.interpreter.sanint.interpreter.InterpreterStack;
import san.interpreter.sanint.interpreter.References;

/**
 * Reflection.getCallerClass(), which JDK code such as Class.forName and
 * AccessController.doPrivileged calls, cannot run through reflection. Interpreted code gets the
 * class manager's class as its caller, so that the node's class loader serves it.
 */
public class CallerClassMethodCall extends IMethodCall {

	public CallerClassMethodCall() {
		super(true, "jdk.internal.reflect.Reflection.getCallerClass", "()Ljava/lang/Class;");
	}

	@Override
	public void execute(final References references, final InterpreterStack interpreterStack, final san.core.Process process) throws InterpretingException {
		ClassManager classManager = process.getInterpretingContext().getClassManager();
		interpreterStack.writeRef(references.putReference(new SoftReference(ClassManager.class, classManager)));
	}
}
