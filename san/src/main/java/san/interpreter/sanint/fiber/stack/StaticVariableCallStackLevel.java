package san.interpreter.sanint.fiber.stack;

import san.interpreter.sanint.interpreter.InterpreterStack;
import san.interpreter.sanint.interpreter.References;

/**
 * Default call stack level for executing static variable set/get.<br>
 * <br>
 */
public class StaticVariableCallStackLevel extends CallStackLevel {

	/** References */
	private References references;
	/** Interpreter stack */
	private InterpreterStack stack;
	/** Static variable class */
	private san.interpreter.sanint.classLoading.Class staticVariableClass;
	/** Static variable name */
	private String staticVariableName;
	/** True if it's static variable get call */
	private boolean isGet;

	/**
	 * Marked auxiliary at construction, so this level services the interpreter rather than program
	 * control flow.
	 */
	public StaticVariableCallStackLevel(){
		setAuxiliaryCallFlag();
	}

	/**
	 * Sets all required parameters for static variable get/set execution
	 * @param references_
	 * @param interpreterStack_
	 * @param staticVariableClass_
	 * @param staticVariableName_
	 * @param isGet_
	 */
	public void set(final References references_, final InterpreterStack interpreterStack_, final san.interpreter.sanint.classLoading.Class staticVariableClass_, final String staticVariableName_, final boolean isGet_) {
		// These fields shadow the private base fields, so the base getters still return whatever
		// CallStackLevel.set stored.
		this.references = references_;
		stack = interpreterStack_;
		staticVariableClass = staticVariableClass_;
		staticVariableName = staticVariableName_;
		isGet = isGet_;
		setUsedFlag();
	}

	@Override
	public void runAuxiliaryCall() throws Exception {
		// The value travels through the stored stack; isGet selects the direction.
		if (isGet) staticVariableClass.getStaticVariable(staticVariableName, stack, references);
		else staticVariableClass.setStaticVariable(staticVariableName, stack, references);
	}
}
