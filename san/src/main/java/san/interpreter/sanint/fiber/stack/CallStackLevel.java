package san.interpreter.sanint.fiber.stack;

import san.interpreter.sanint.classLoading.HardClass;
import san.interpreter.sanint.interpreter.InterpreterStack;
import san.interpreter.sanint.interpreter.LocalVars;
import san.interpreter.sanint.interpreter.References;

/**
 * Call stack level represents one of levels of fiber call stack.<br>
 * Each call simply reconfigures values of the frame via set().<br>
 * <br>
 */
public class CallStackLevel {
	/** If true this particular call stack represents function intended only to service interpreter (not program control flow) */
	private boolean auxiliaryCall = false;
	/** If true this particular call stack is actually allocated and used to run - otherwhise it's just pre-allocated storage */
	private boolean used = false;

	/** Bytecode of this particular call stack */
	private byte[] bytecode;
	/** Current class */
	private HardClass currentClass;
	/** References */
	private References references;
	/** Interpreter stack */
	private InterpreterStack stack;
	/** Local variables */
	private LocalVars localVars;
	/** Return stack pointer */
	private int returnStackPointer;

	/** Program counter of this particular call stack. */
	private int programCounter;

	public boolean isAuxiliaryCall(){
		return auxiliaryCall;
	}

	/**
	 * Called by subclasses in their constructors. Nothing in this class clears the flag again.
	 */
	protected void setAuxiliaryCallFlag(){
		auxiliaryCall = true;
	}

	/**
	 * Auxiliary subclasses must override this, because the base version always throws.
	 */
	public void runAuxiliaryCall() throws Exception {
		/* here exception will be thrown if this function will not be overriden */
		throw new RuntimeException();
	}

	public boolean isUsed(){
		return used;
	}

	protected void setUsedFlag() {
		used = true;
	}

	/**
	 * Reuses a pre-allocated level for a new call. The program counter restarts at 0 and the level
	 * is marked used; nothing here clears the used flag.
	 */
	public void set(final byte[] bytecode_, final HardClass curentClass_, final References references_,
			final InterpreterStack stack_, final LocalVars localVars_, final int returnStackPointer_) {
		bytecode = bytecode_;
		currentClass = curentClass_;
		references = references_;
		stack = stack_;
		localVars = localVars_;
		returnStackPointer = returnStackPointer_;
		programCounter = 0;
		setUsedFlag();
	}

	public byte[] getBytecode() {
		return bytecode;
	}

	public HardClass getCurentClass() {
		return currentClass;
	}

	public References getReferences() {
		return references;
	}

	public InterpreterStack getStack() {
		return stack;
	}

	public LocalVars getLocalVars() {
		return localVars;
	}

	public int getReturnStackPointer() {
		return returnStackPointer;
	}

	public int getProgramCounter(){
		return programCounter;
	}

	public void setProgramCounter(final int programCounter_){
		programCounter = programCounter_;
	}
}
