package san.interpreter.sanint.fiber.stack;

import san.interpreter.sanint.classLoading.SoftReference;
import san.interpreter.sanint.interpreter.InterpreterStack;
import san.interpreter.sanint.interpreter.References;

/**
 * Default call stack level for executing System class initialization.<br>
 * <br>
 */
public class SystemInitCallStackLevel extends CallStackLevel {

	/** References */
	private References references;
	/** Interpreter stack */
	private InterpreterStack stack;
	/** System class */
	private san.interpreter.sanint.classLoading.Class systemClass;
	/** System out soft reference */
	private SoftReference outputStreamSoftReference;
	/** System err soft reference */
	private SoftReference errorStreamSoftReference;
	/** Name of system out static variable */
	private String outputStreamSoftReferenceName;
	/** Name of system err static variable */
	private String errorStreamSoftReferenceName;

	/**
	 * Marked auxiliary at construction, so this level services the interpreter rather than program
	 * control flow.
	 */
	public SystemInitCallStackLevel(){
		setAuxiliaryCallFlag();
	}

	/**
	 * Sets all required parameters for system class init execution
	 * @param references_
	 * @param interpreterStack_
	 * @param systemClass_
	 * @param outputStreamSoftReference_
	 * @param errorStreamSoftReference_
	 * @param outputStreamSoftReferenceName_
	 * @param errorStreamSoftReferenceName_
	 */
	public void set(final References references_, final InterpreterStack interpreterStack_, final san.interpreter.sanint.classLoading.Class systemClass_,
			final SoftReference outputStreamSoftReference_, SoftReference errorStreamSoftReference_, final String outputStreamSoftReferenceName_, final String errorStreamSoftReferenceName_) {
		// These fields shadow the private base fields, so the base getters still return whatever
		// CallStackLevel.set stored.
		this.references = references_;
		stack = interpreterStack_;
		systemClass = systemClass_;
		outputStreamSoftReference = outputStreamSoftReference_;
		errorStreamSoftReference = errorStreamSoftReference_;
		outputStreamSoftReferenceName = outputStreamSoftReferenceName_;
		errorStreamSoftReferenceName = errorStreamSoftReferenceName_;
		setUsedFlag();
	}

	@Override
	public void runAuxiliaryCall() throws Exception {
		// set system out
		stack.write(references.putReference(outputStreamSoftReference));
		// setStaticVariable takes its value from the stack, so the registered reference must be
		// pushed right before this call.
		systemClass.setStaticVariable(outputStreamSoftReferenceName, stack, references);
		// set system err
		stack.write(references.putReference(errorStreamSoftReference));
		// Out is set before err, and each push is consumed by its own set, so the stack ends as it
		// started.
		systemClass.setStaticVariable(errorStreamSoftReferenceName, stack, references);
	}
}
