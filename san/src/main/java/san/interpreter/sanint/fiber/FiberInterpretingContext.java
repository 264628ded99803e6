/*
 * Keeps one fiber's call stack of CallStackLevel frames, together with the ClassManager it was
 * built with. Each getNew* method pushes a fresh frame of one kind and returns it, so the newest
 * frame is always on top. popCall and peekCall first drop frames whose isUsed() is false, so
 * frames that were created but never used are removed lazily. The replaceReturnValue overloads
 * overwrite the value on top of the current frame's operand stack.
 */
package san.interpreter.sanint.fiber;

import java.util.Deque;
import java.util.LinkedList;

import san.interpreter.IInterpretingContext;
import san.interpreter.sanint.classLoading.ClassManager;
import san.interpreter.sanint.classLoading.SoftReference;
import san.interpreter.sanint.fiber.stack.CallStackLevel;
import san.interpreter.sanint.fiber.stack.StaticVariableCallStackLevel;
import san.interpreter.sanint.fiber.stack.SystemInitCallStackLevel;

public class FiberInterpretingContext implements IInterpretingContext {

	private final ClassManager classManager;
	/**
	 * Used as a stack: push, pop and peek all work at the head of the LinkedList.
	 */
	private final Deque<CallStackLevel> callStack;
	
	public FiberInterpretingContext(ClassManager classManager) {
		this.classManager = classManager;
		callStack = new LinkedList<CallStackLevel>();
	}
	
	@Override
	public ClassManager getClassManager() {
		return classManager;
	}

	@Override
	public CallStackLevel getNewCall() {
		CallStackLevel callStackLevel = new CallStackLevel();
		callStack.push(callStackLevel);
		return callStackLevel;
	}
	
	@Override
	public SystemInitCallStackLevel getNewSystemInitCall() {
		SystemInitCallStackLevel systemInitCallStackLevel = new SystemInitCallStackLevel();
		callStack.push(systemInitCallStackLevel);
		return systemInitCallStackLevel;
	}
	
	@Override
	public StaticVariableCallStackLevel getNewStaticVariableCall() {
		StaticVariableCallStackLevel staticVariableCallStackLevel = new StaticVariableCallStackLevel();
		callStack.push(staticVariableCallStackLevel);
		return staticVariableCallStackLevel;
	}

	@Override
	public CallStackLevel popCall() {
		// Callers need at least one used frame below any unused ones; the unused frames skipped
		// here are discarded for good.
		while (!callStack.peek().isUsed())
			callStack.pop();
		return callStack.pop();
	}

	@Override
	public CallStackLevel peekCall() {
		while (!callStack.peek().isUsed())
			callStack.pop();
		return callStack.peek();
	}

	@Override
	public int getCallStackSize() {
		// This count includes unused frames that popCall or peekCall have not yet dropped.
		return callStack.size();
	}

	@Override
	public boolean isCallStackEmpty() {
		return callStack.isEmpty();
	}

	@Override
	public void replaceReturnValue(boolean newValue) {
		// The old int is read off and discarded before the replacement is written, so the stack
		// depth stays the same. A boolean is stored as 1 or 0. After the first peekCall the top
		// frame is used, so the later calls return the same frame.
		peekCall().getStack().readInt();
		if (newValue)
			peekCall().getStack().write(1);
		else
			peekCall().getStack().write(0);
	}

	@Override
	public void replaceReturnValue(int newValue) {
		peekCall().getStack().readInt();
		peekCall().getStack().write(newValue);
	}

	@Override
	public void replaceReturnValue(Object newValue) {
		peekCall().getStack().readRef();
		// The object is wrapped in a SoftReference bound to this context's classManager and
		// registered in the frame's reference table, and the handle that comes back is what is
		// written as the ref.
		peekCall().getStack().writeRef(peekCall().getReferences().putReference(new SoftReference(newValue, classManager)));
	}

}
