package san.interpreter.sanint.fiber;

import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

import com.sun.org.apache.bcel.internal.classfile.CodeException;

import san.core.fiber.log.FiberLoggerFactory;
import san.interpreter.sanint.classLoading.Array;
import san.interpreter.sanint.classLoading.ClassManager;
import san.interpreter.sanint.classLoading.HardClass;
import san.interpreter.sanint.classLoading.MethodInfo;
import san.interpreter.sanint.classLoading.Reference;
import san.interpreter.sanint.classLoading.ReferenceConverter;
import san.interpreter.sanint.classLoading.SoftReference;
import san.interpreter.sanint.fiber.monitor.MonitorValidator;
import san.interpreter.sanint.fiber.stack.CallStackLevel;
import san.interpreter.sanint.interpreter.InterpreterStack;
import san.interpreter.sanint.interpreter.LocalVars;
import san.interpreter.sanint.interpreter.References;

/**
 * Interprets bytecode one instruction per oneStep call for the processor slot given by cpuIndex,
 * caching the top call frame's state between steps.
 */
public class FiberInterpreterBytecode {
	private static final Logger logger = FiberLoggerFactory.getInterpreterLogger();
	private static final boolean LOG_EVERY_INSTRUCTION = false;
	private final int cpuIndex;
	private ClassManager classManager;
	private CallStackLevel callStackLevel;
	private byte[] bytecode;
	private HardClass currentClass;
	private References references;
	private InterpreterStack stack;
	private LocalVars localVars;
	private int returnStackPointer;
	private int index;
	private final ReferenceConverter referenceConverter;

	/**
	 * Together with callStackLevel, decides whether the cached frame fields are still valid.
	 */
	private san.core.Process lastProcess;

	/**
	 * Both cache keys start as null, so the first oneStep always loads frame state.
	 */
	public FiberInterpreterBytecode(int cpuIndex) {
		this.cpuIndex = cpuIndex;
		this.referenceConverter = new ReferenceConverter();
		this.lastProcess = null;
		this.callStackLevel = null;
	}

	/**
	 * Pops the main method's result according to the return descriptor, which is the text after
	 * the last ')'. For example, "([Ljava/lang/String;)I" yields "I" and one int is read. A 'V'
	 * return falls to default and stores null. The descriptor must have at least one character
	 * after ')'.
	 */
	private void setReturnValue(san.core.Process process) throws Exception {
		String s = process.getMainMethodDescriptor();
		String returnValueDescriptor = s.substring(s.lastIndexOf(')') + 1);
		switch (returnValueDescriptor.charAt(0)) {
		case 'B':
			process.setReturnValue(this.stack.readByte());
			break;
		case 'C':
			process.setReturnValue((char) this.stack.readShort());
			break;
		case 'D':
			process.setReturnValue(this.stack.readDouble());
			break;
		case 'F':
			process.setReturnValue(this.stack.readFloat());
			break;
		case 'I':
			process.setReturnValue(this.stack.readInt());
			break;
		case 'J':
			process.setReturnValue(this.stack.readLong());
			break;
		// Object and array results are stack slots indexing the reference table; the referenced
		// value is converted to a plain Java object.
		case 'L':
		case '[':
			Reference r = this.references.getReference(this.stack.readRef());
			process.setReturnValue(this.referenceConverter.toJavaObject(r, null));
			break;
		case 'S':
			 process.setReturnValue(this.stack.readShort());
			break;
		case 'Z':
			// Booleans are held as ints; any nonzero value reads as true.
			process.setReturnValue(this.stack.readInt() != 0);
			break;
		default: 
			process.setReturnValue(null);
			break;
		}
	}

	/**
	 * Two stack slots hold the same object when they index one interpreted object or wrappers of
	 * one host object; nulls are all the same.
	 */
	private boolean isSameObject(int firstRef, int secondRef) {
		Reference first = this.references.getReference(firstRef);
		Reference second = this.references.getReference(secondRef);
		Object firstObject = first instanceof SoftReference ? ((SoftReference) first).getReference() : first;
		Object secondObject = second instanceof SoftReference ? ((SoftReference) second).getReference() : second;
		return firstObject == secondObject;
	}

	/**
	 * Carries an exception thrown by athrow out of the instruction, to its handler.
	 */
	private static class ThrownException extends Exception {
		private final Reference exception;

		ThrownException(Reference exception) {
			this.exception = exception;
		}
	}

	/**
	 * Executes one step; an exception thrown by the step's instruction where the JVM throws one,
	 * by athrow or by a host method it calls, goes to its handler.
	 */
	public boolean oneStep(san.core.Process process) throws Exception {
		Reference exception;
		try {
			return interpretOneStep(process);
		} catch (ThrownException e) {
			exception = e.exception;
		} catch (InvocationTargetException e) {
			exception = new SoftReference(e.getCause(), this.classManager);
		} catch (ArrayIndexOutOfBoundsException | ArithmeticException | NullPointerException | ClassCastException e) {
			exception = new SoftReference(e, this.classManager);
		}
		catchException(exception, process);
		return true;
	}

	/**
	 * Goes on at the first handler of the current method's exception table that covers the
	 * instruction the exception comes from and catches its class, with the exception alone on the
	 * frame's operands, as the JVM does. A frame without one is dropped and its caller is searched
	 * at its call. An exception that leaves the frames of one call (an entry method, a
	 * constructor or a static initializer) is thrown on, which stops the process.
	 */
	private void catchException(Reference exception, san.core.Process process) throws Exception {
		int pc = this.callStackLevel.getProgramCounter();
		while (true) {
			MethodInfo method = this.currentClass.getMethodByCode(this.bytecode);
			for (CodeException handler : method.getExceptionTable()) {
				if (pc >= handler.getStartPC() && pc < handler.getEndPC() && (handler.getCatchType() == 0
						|| exception.getClassInfo().canBeCasted(this.currentClass.getClassType(handler.getCatchType()).replace('/', '.')))) {
					this.stack.setStackPointer(this.returnStackPointer + method.getArgumentsLength() + (method.isStatic() ? 0 : 4));
					this.stack.writeRef(this.references.putReference(exception));
					this.index = handler.getHandlerPC();
					this.callStackLevel.setProgramCounter(this.index);
					return;
				}
			}
			InterpreterStack thrownIn = this.stack;
			process.getInterpretingContext().popCall();
			if (process.getInterpretingContext().isCallStackEmpty()
					|| process.getInterpretingContext().peekCall().getStack() != thrownIn) {
				throw new InterpretingException("Uncaught exception: " + (exception instanceof SoftReference
						? ((SoftReference) exception).getReference() : exception.getClassInfo().getName()));
			}
			this.callStackLevel = process.getInterpretingContext().peekCall();
			loadFrame();
			// The caller's counter is past its call; one back is inside the call instruction.
			pc = this.index - 1;
		}
	}

	/**
	 * Loads callStackLevel's bytecode, class, reference table, operand stack, locals, return stack
	 * pointer and program counter into the fields used by every case.
	 */
	private void loadFrame() {
		this.bytecode = this.callStackLevel.getBytecode();
		this.currentClass = this.callStackLevel.getCurentClass();
		this.references = this.callStackLevel.getReferences();
		this.stack = this.callStackLevel.getStack();
		this.localVars = this.callStackLevel.getLocalVars();
		this.returnStackPointer = this.callStackLevel.getReturnStackPointer();
		this.index = this.callStackLevel.getProgramCounter();
	}

	/**
	 * Reads the four bytes after index as a signed big-endian int, as the wide operands of
	 * tableswitch, lookupswitch, goto_w and jsr_w are stored, and leaves index on the last of them.
	 */
	private int readOperandInt() {
		return this.bytecode[++this.index] << 24 | (this.bytecode[++this.index] & 0xFF) << 16
				| (this.bytecode[++this.index] & 0xFF) << 8 | this.bytecode[++this.index] & 0xFF;
	}

	/**
	 * Executes at most one instruction of the top frame per call, or runs one auxiliary call
	 * instead. It returns false when nothing is left to run: either the call stack was already
	 * empty, or the last frame just finished and the process return value has been stored.
	 * Otherwise it returns true.
	 */
	private boolean interpretOneStep(san.core.Process process) throws Exception {
		boolean execute = true;
		// An empty call stack returns at once, without touching the return value.
		if (process.getInterpretingContext().isCallStackEmpty()) {
			return false;
		}
		// Frame state is cached in fields and reloaded only when another process is stepped or the
		// top frame has changed, for example after an invoke or a return. Between reloads the
		// program counter lives in this.index and is written back to the frame after every step.
		if (process != this.lastProcess
				|| this.callStackLevel != process.getInterpretingContext().peekCall()) {
			this.lastProcess = process;
			this.classManager = process.getInterpretingContext().getClassManager();
			this.callStackLevel = process.getInterpretingContext().peekCall();
			// An auxiliary frame holds no bytecode. It is popped and then run as a whole step. The
			// callStackLevel field keeps pointing at the popped frame, so the next step sees a
			// different peekCall and reloads. If it was the last frame, the result is read from
			// the stack cached from the previously interpreted frame.
			if (this.callStackLevel.isAuxiliaryCall()) {
				process.getInterpretingContext().popCall();
				this.callStackLevel.runAuxiliaryCall();
				if (process.getInterpretingContext().isCallStackEmpty()) {
					this.setReturnValue((process));
					return false;
				}
				return true;
			}
			loadFrame();
		}
		// Running past the end of the bytecode ends the frame like a return, but without resetting
		// the stack pointer.
		if (this.index < this.bytecode.length) {
			// Masked so that opcodes from 0x80 to 0xFF match the unsigned case labels.
			int x = this.bytecode[this.index] & 0xFF;
			switch (x) {
			case 0x00: // No Operation - Instruction: nop
				// Do nothing
				break;
			case 0x01: // null
				// pushes a null reference onto the stack
				this.stack.writeRef(this.references.putReference(new SoftReference(null))); // special case reference
				break;
			case 0x02: // iconst_m1 - Instruction: iconst_m1
				// pushes the int (-1) onto the stack
				this.stack.write(-1);
				break;
			case 0x03: // iconst_0 - Instruction: iconst_0
				// pushes the int 0 onto the stack
				this.stack.write(0);
				break;
			case 0x04: // iconst_1 - Instruction: iconst_1
				// pushes the int 1 onto the stack
				this.stack.write(1);
				break;
			case 0x05: // iconst_2 - Instruction: iconst_2
				// pushes the int 2 onto the stack
				this.stack.write(2);
				break;
			case 0x06: // iconst_3 - Instruction: iconst_3
				// pushes the int 3 onto the stack
				this.stack.write(3);
				break;
			case 0x07: // iconst_4 - Instruction: iconst_4
				// pushes the int 4 onto the stack
				this.stack.write(4);
				break;
			case 0x08: // iconst_5 - Instruction: iconst_5
				// pushes the int 5 onto the stack
				this.stack.write(5);
				break;
			case 0x09: // lconst_0 - Instruction: lconst_0
				// pushes the long 0 onto the stack
				this.stack.write(0L);
				break;
			case 0x0A: // lconst_1 - Instruction: lconst_1
				// pushes the long 1 onto the stack
				this.stack.write(1L);
				break;
			case 0x0B: // fconst_0 - Instruction: fconst_0
				// pushes 0 as a float onto the stack
				this.stack.write(0f);
				break;
			case 0x0C: // fconst_1 - Instruction: fconst_1
				// pushes 1 as a float onto the stack
				this.stack.write(1f);
				break;
			case 0x0D: // fconst_2 - Instruction: fconst_2
				// pushes 2 as a float onto the stack
				this.stack.write(2f);
				break;
			case 0x0E: // dconst_0 - Instruction: dconst_0
				// pushes 0 as a double onto the stack
				this.stack.write(0d);
				break;
			case 0x0F: // dconst_1 - Instruction: dconst_1
				// pushes 1 as a double onto the stack
				this.stack.write(1d);
				break;
			case 0x10: // bipush - Instruction: bipush
			{
				// pushes a byte onto the stack as an integer value
				int bipushval = (int) this.bytecode[++this.index];
				this.stack.write(bipushval);
				break;
			}
			case 0x11: // sipush - Instruction: sipush
			{
				// pushes a signed 16-bit integer onto the stack
				int sipushval = (this.bytecode[++this.index] << 8) | (this.bytecode[++this.index] & 0xFF);
				this.stack.write(sipushval);
				break;
			}
			case 0x12: // ldc - Instruction: ldc
			{
				// 0xFF used to force unsigned byte representation
				int ldc_index = this.bytecode[++this.index] & 0xFF;
				this.currentClass.getConstant(ldc_index, this.stack, this.references);
				break;
			}
			case 0x13: // ldcw - Instruction: ldcw
			{
				int ldcw_index = (short) (((this.bytecode[++this.index] & 0xFF) << 8)
						| (this.bytecode[++this.index] & 0xFF));
				this.currentClass.getConstant(ldcw_index, this.stack, this.references);
				break;
			}
			case 0x14: // ldcw2 - Instruction: ldcw2
			{
				// Uses the same constant lookup as ldc_w; only the opcode differs.
				int ldcw2_index = (short) (((this.bytecode[++this.index] & 0xFF) << 8)
						| (this.bytecode[++this.index] & 0xFF));
				this.currentClass.getConstant(ldcw2_index, this.stack, this.references);
				break;
			}
			case 0x15: // iload - Instruction: iload
				// Load int from local var
				this.stack.write(this.localVars.GetLocalInt((int) this.bytecode[++this.index]));
				break;
			case 0x16: // lload - Instruction: lload
				// load long from local variable
				this.stack.write(this.localVars.GetLocalLong((int) this.bytecode[++this.index]));
				break;
			case 0x17: // fload - Instruction: fload
				// Load float from local var
				this.stack.write(this.localVars.GetLocalFloat((int) this.bytecode[++this.index]));
				break;
			case 0x18: // dload - Instruction: dload
			{
				// Load double from local var
				double ddval = this.localVars.GetLocalDouble((int) this.bytecode[++this.index]);
				this.stack.write(ddval);
				break;
			}
			case 0x19: // aload - Instruction: aload
				// push a reference onto the stack as ref index value
				this.stack.writeRef(this.localVars.GetLocalReference((int) this.bytecode[++this.index]));
				break;
			case 0x1A: // iload_0 - Instruction: iload_0
				// Load int from local var index 0
				this.stack.write(this.localVars.GetLocalInt(0));
				break;
			case 0x1B: // iload_1 - Instruction: iload_1
				// Load int from local var index 1
				this.stack.write(this.localVars.GetLocalInt(1));
				break;
			case 0x1C: // iload_2 - Instruction: iload_2
				// Load int from local var index 2
				this.stack.write(this.localVars.GetLocalInt(2));
				break;
			case 0x1D: // iload_3 - Instruction: iload_3
				// Load int from local var index 3
				this.stack.write(this.localVars.GetLocalInt(3));
				break;
			case 0x1E: // lload_0 - Instruction: lload_0
				// push the long from local var index 0
				this.stack.write(this.localVars.GetLocalLong(0));
				break;
			case 0x1F: // lload_1 - Instruction: lload_1
				// push the long from local var index 1
				this.stack.write(this.localVars.GetLocalLong(1));
				break;
			case 0x20: // lload_2 - Instruction: lload_2
				// push the long from local var index 2
				this.stack.write(this.localVars.GetLocalLong(2));
				break;
			case 0x21: // lload_3 - Instruction: lload_3
				// push the long from local var index 3
				this.stack.write(this.localVars.GetLocalLong(3));
				break;
			case 0x22: // fload_0 - Instruction: fload_0
				// push the float from local var index 0
				this.stack.write(this.localVars.GetLocalFloat(0));
				break;
			case 0x23: // fload_1 - Instruction: fload_1
				// push the float from local var index 1
				this.stack.write(this.localVars.GetLocalFloat(1));
				break;
			case 0x24: // fload_2 - Instruction: fload_2
				// push the float from local var index 2
				this.stack.write(this.localVars.GetLocalFloat(2));
				break;
			case 0x25: // fload_3 - Instruction: fload_3
				// push the float from local var index 3
				this.stack.write(this.localVars.GetLocalFloat(3));
				break;
			case 0x26: // dload_0 - Instruction: dload_0
			{
				// push the double from local var index 0
				double d0val = this.localVars.GetLocalDouble(0);
				this.stack.write(d0val);
				break;
			}
			case 0x27: // dload_1 - Instruction: dload_1
			{
				// push the double from local var index 1
				double d1val = this.localVars.GetLocalDouble(1);
				this.stack.write(d1val);
				break;
			}
			case 0x28: // dload_2 - Instruction: dload_2
			{
				// push the double from local var index 2
				double d2val = this.localVars.GetLocalDouble(2);
				this.stack.write(d2val);
				break;
			}
			case 0x29: // dload_3 - Instruction: dload_3
			{
				// push the double from local var index 3
				double d3val = this.localVars.GetLocalDouble(3);
				this.stack.write(d3val);
				break;
			}
			case 0x2A: // aload_0 - Instruction: aload_0
				// push the reference from local var index 0
				this.stack.writeRef(this.localVars.GetLocalReference(0));
				break;
			case 0x2B: // aload_1 - Instruction: aload_1
				// push the reference from local var index 1
				this.stack.writeRef(this.localVars.GetLocalReference(1));
				break;
			case 0x2C: // aload_2 - Instruction: aload_2
				// push the reference from local var index 2
				this.stack.writeRef(this.localVars.GetLocalReference(2));
				break;
			case 0x2D: // aload_3 - Instruction: aload_3
				// push the reference from local var index 3
				this.stack.writeRef(this.localVars.GetLocalReference(3));
				break;
			case 0x2E: // iaload - Instruction: iaload
			{
				// push an int from an array
				int arrayIndex = this.stack.readInt();
				int arrayRefIndex = this.stack.readInt();
				Reference r = this.references.getReference(arrayRefIndex);
				Array arr = (Array) r;
				arr.getVariable(this.currentClass, arrayIndex, this.stack, this.references);
				break;
			}
			case 0x2F: // laload - Instruction: laload
			{
				// push a long from an array
				int arrayIndex = this.stack.readInt();
				int arrayRefIndex = this.stack.readInt();
				Reference r = this.references.getReference(arrayRefIndex);
				Array arr = (Array) r;
				arr.getVariable(this.currentClass, arrayIndex, this.stack, this.references);
				break;
			}
			case 0x30: // faload - Instruction: faload
			{
				// push a float from an array
				int arrayIndex = this.stack.readInt();
				int arrayRefIndex = this.stack.readInt();
				Reference r = this.references.getReference(arrayRefIndex);
				Array arr = (Array) r;
				arr.getVariable(this.currentClass, arrayIndex, this.stack, this.references);
				break;
			}
			case 0x31: // daload - Instruction: daload
			{
				// push a double from an array
				int arrayIndex = this.stack.readInt();
				int arrayRefIndex = this.stack.readInt();
				Reference r = this.references.getReference(arrayRefIndex);
				Array arr = (Array) r;
				arr.getVariable(this.currentClass, arrayIndex, this.stack, this.references);
				break;
			}
			case 0x32: // aaload - Instruction: aaload
			{
				// push a reference from an array
				int arrayIndex = this.stack.readInt();
				int arrayRefIndex = this.stack.readInt();
				Reference r = this.references.getReference(arrayRefIndex);
				Array arr = (Array) r;
				arr.getVariable(this.currentClass, arrayIndex, this.stack, this.references);
				break;
			}
			case 0x33: // baload - Instruction: baload
			{
				// push a byte from an array
				int arrayIndex = this.stack.readInt();
				int arrayRefIndex = this.stack.readInt();
				Reference r = this.references.getReference(arrayRefIndex);
				Array arr = (Array) r;
				arr.getVariable(this.currentClass, arrayIndex, this.stack, this.references);
				break;
			}
			case 0x34: // caload - Instruction: caload
			{
				// push a char from an array
				int arrayIndex = this.stack.readInt();
				int arrayRefIndex = this.stack.readInt();
				Reference r = this.references.getReference(arrayRefIndex);
				Array arr = (Array) r;
				arr.getVariable(this.currentClass, arrayIndex, this.stack, this.references);
				break;
			}
			case 0x35: // saload - Instruction: saload
			{
				// push a short from an array
				int arrayIndex = this.stack.readInt();
				int arrayRefIndex = this.stack.readInt();
				Reference r = this.references.getReference(arrayRefIndex);
				Array arr = (Array) r;
				arr.getVariable(this.currentClass, arrayIndex, this.stack, this.references);
				break;
			}
			case 0x36: // istore - Instruction: istore
				// store an int into a local variable index
				this.localVars.AddLocalInt(this.bytecode[++this.index], this.stack.readInt());
				break;
			case 0x37: // lstore - Instruction: lstore
				// store a long into the local variable index
				this.localVars.AddLocalLong(this.bytecode[++this.index], this.stack.readLong());
				break;
			case 0x38: // fstore - Instruction: fstore
				// store a float into a local variable index
				this.localVars.AddLocalFloat(this.bytecode[++this.index], this.stack.readFloat());
				break;
			case 0x39: // dstore - Instruction: dstore
				// store a double into a local variable index
				this.localVars.AddLocalDouble(this.bytecode[++this.index], this.stack.readDouble());
				break;
			case 0x3A: // astore - Instruction: astore
				// store a reference into a local variable index
				this.localVars.AddLocalReference(this.bytecode[++this.index], this.stack.readRef());
				break;
			case 0x3B: // istore_0 - Instruction: istore_0
				// store an int on the stack into the local variable index 0
				this.localVars.AddLocalInt(0, this.stack.readInt());
				break;
			case 0x3C: // istore_1 - Instruction: istore_1
				// store an int on the stack into the local variable index 1
				this.localVars.AddLocalInt(1, this.stack.readInt());
				break;
			case 0x3D: // istore_2 - Instruction: istore_2
				// store an int on the stack into the local variable index 2
				this.localVars.AddLocalInt(2, this.stack.readInt());
				break;
			case 0x3E: // istore_3 - Instruction: istore_3
				// store an int on the stack into the local variable index 3
				this.localVars.AddLocalInt(3, this.stack.readInt());
				break;
			case 0x3F: // lstore_0 - Instruction: lstore_0
				// store a long on the stack into the local variable index 0
				this.localVars.AddLocalLong(0, this.stack.readLong());
				break;
			case 0x40: // lstore_1 - Instruction: lstore_1
				// store a long on the stack into the local variable index 1
				this.localVars.AddLocalLong(1, this.stack.readLong());
				break;
			case 0x41: // lstore_2 - Instruction: lstore_2
				// store a long on the stack into the local variable index 2
				this.localVars.AddLocalLong(2, this.stack.readLong());
				break;
			case 0x42: // lstore_3 - Instruction: lstore_3
				// store a long on the stack into the local variable index 3
				this.localVars.AddLocalLong(3, this.stack.readLong());
				break;
			case 0x43: // fstore_0 - Instruction: fstore_0
				// store a float on the stack into the local variable index 0
				this.localVars.AddLocalFloat(0, this.stack.readFloat());
				break;
			case 0x44: // fstore_1 - Instruction: fstore_1
				// store a float on the stack into the local variable index 1
				this.localVars.AddLocalFloat(1, this.stack.readFloat());
				break;
			case 0x45: // fstore_2 - Instruction: fstore_2
				// store a float on the stack into the local variable index 2
				this.localVars.AddLocalFloat(2, this.stack.readFloat());
				break;
			case 0x46: // fstore_3 - Instruction: fstore_3
				// store a float on the stack into the local variable index 3
				this.localVars.AddLocalFloat(3, this.stack.readFloat());
				break;
			case 0x47: // dstore_0 - Instruction: dstore_0
				// store a double on the stack into the local variable index 0
				this.localVars.AddLocalDouble(0, this.stack.readDouble());
				break;
			case 0x48: // dstore_1 - Instruction: dstore_1
				// store a double on the stack into the local variable index 1
				this.localVars.AddLocalDouble(1, this.stack.readDouble());
				break;
			case 0x49: // dstore_2 - Instruction: dstore_2
				// store a double on the stack into the local variable index 2
				this.localVars.AddLocalDouble(2, this.stack.readDouble());
				break;
			case 0x4A: // dstore_3 - Instruction: dstore_3
				// store a double on the stack into the local variable index 3
				this.localVars.AddLocalDouble(3, this.stack.readDouble());
				break;
			case 0x4B: // astore_0 - Instruction: astore_0
				// store a reference on the stack into the local variable index 0
				this.localVars.AddLocalReference(0, this.stack.readRef());
				break;
			case 0x4C: // astore_1 - Instruction: astore_1
				// store a reference on the stack into the local variable index 1
				this.localVars.AddLocalReference(1, this.stack.readRef());
				break;
			case 0x4D: // astore_2 - Instruction: astore_2
				// store a reference on the stack into the local variable index 2
				this.localVars.AddLocalReference(2, this.stack.readRef());
				break;
			case 0x4E: // astore_3 - Instruction: astore_3
				// store a reference on the stack into the local variable index 3
				this.localVars.AddLocalReference(3, this.stack.readRef());
				break;
			case 0x4F: // iastore - Instruction: iastore
			{
				// store integer into an array
				int iastoreValue = this.stack.readInt();
				int arrayIndex = this.stack.readInt();
				Reference r = this.references.getReference(this.stack.readInt());
				Array arr = (Array) r;
				arr.setVariable(this.currentClass, arrayIndex, this.stack, this.references, iastoreValue);
				break;
			}
			case 0x50: // lastore - Instruction: lastore
			{
				// store long into an array
				long lastoreValue = this.stack.readLong();
				int arrayIndex = this.stack.readInt();
				Reference r = this.references.getReference(this.stack.readInt());
				Array arr = (Array) r;
				arr.setVariable(this.currentClass, arrayIndex, this.stack, this.references, lastoreValue);
				break;
			}
			case 0x51: // fastore - Instruction: fastore
			{
				// store float into an array
				int fastoreValue = this.stack.readInt();
				int arrayIndex = this.stack.readInt();
				Reference r = this.references.getReference(this.stack.readInt());
				Array arr = (Array) r;
				arr.setVariable(this.currentClass, arrayIndex, this.stack, this.references, fastoreValue);
				break;
			}
			case 0x52: // dastore - Instruction: dastore
			{
				// store double into an array
				long dastoreValue = this.stack.readLong();
				int arrayIndex = this.stack.readInt();
				Reference r = this.references.getReference(this.stack.readInt());
				Array arr = (Array) r;
				arr.setVariable(this.currentClass, arrayIndex, this.stack, this.references, dastoreValue);
				break;
			}
			case 0x53: // aastore - Instruction: aastore
			{
				// store ref into an array
				int aastoreValue = this.stack.readInt();
				int arrayIndex = this.stack.readInt();
				Reference r = this.references.getReference(this.stack.readInt());
				Array arr = (Array) r;
				arr.setVariable(this.currentClass, arrayIndex, this.stack, this.references, aastoreValue);
				break;
			}
			case 0x54: // bastore - Instruction: bastore
			{
				// store byte into an array
				int bastoreValue = this.stack.readByte();
				int arrayIndex = this.stack.readInt();
				Reference r = this.references.getReference(this.stack.readInt());
				Array arr = (Array) r;
				arr.setVariable(this.currentClass, arrayIndex, this.stack, this.references, bastoreValue);
				break;
			}
			case 0x55: // castore - Instruction: castore
			{
				// store char into an array
				int castoreValue = this.stack.readInt();
				int arrayIndex = this.stack.readInt();
				Reference r = this.references.getReference(this.stack.readInt());
				Array arr = (Array) r;
				arr.setVariable(this.currentClass, arrayIndex, this.stack, this.references, castoreValue);
				break;
			}
			case 0x56: // sastore - Instruction: sastore
			{
				// store short into an array
				short sastoreValue = this.stack.readShort();
				int arrayIndex = this.stack.readInt();
				Reference r = this.references.getReference(this.stack.readInt());
				Array arr = (Array) r;
				arr.setVariable(this.currentClass, arrayIndex, this.stack, this.references, sastoreValue);
				break;
			}
			case 0x57: // pop - Instruction: pop
			{
				// discard the top value on the stack
				this.stack.readInt();
				break;
			}
			case 0x58: // pop2 - Instruction: pop2
			{
				// discard the top two int values
				this.stack.readInt();
				this.stack.readInt();
				break;
			}
			case 0x59: // dup - Instruction: dup
			{
				// duplicate the top value on the stack
				int dupvalue = this.stack.readInt();
				this.stack.write(dupvalue);
				this.stack.write(dupvalue);
				break;
			}
			case 0x5A: // dup_x1 - Instruction : dup_x1
			{
				// duplicate top value and insert two values down
				int dupvalue1 = this.stack.readInt();
				int dupvalue2 = this.stack.readInt();
				this.stack.write(dupvalue1);
				this.stack.write(dupvalue2);
				this.stack.write(dupvalue1);
				break;
			}
			case 0x5B: // dup_x2 - Instruction: dup_x2
			{
				// duplicate the top value and insert it three values down
				int dupxvalue1 = this.stack.readInt();
				int dupxvalue2 = this.stack.readInt();
				int dupxvalue3 = this.stack.readInt();
				this.stack.write(dupxvalue1);
				this.stack.write(dupxvalue3);
				this.stack.write(dupxvalue2);
				this.stack.write(dupxvalue1);
				break;
			}
			case 0x5C: // dup2 - Instruction: dup2
			{
				// duplicate top one or two values on the stack
				// handles stores as longs only
				long dup2value = this.stack.readLong();
				this.stack.write(dup2value);
				this.stack.write(dup2value);
				break;
			}
			case 0x5D: // dup2_x1 - Instruction: dup2_x1
			{
				// duplicate top one or two values and insert two or three values down
				// the top pair, read as one long, goes under the value below it
				long dup2x1value1 = this.stack.readLong();
				int dup2x1value2 = this.stack.readInt();
				this.stack.write(dup2x1value1);
				this.stack.write(dup2x1value2);
				this.stack.write(dup2x1value1);
				break;
			}
			case 0x5E: // dup2_x2 - Instruction: dup2_x2
			{
				// duplicate top one or two values and insert two, three or four values down
				// ! as with dup2 we're only dealing with longs from the stack so some data
				// functionality is lost
				long dup2x2value1 = this.stack.readLong();
				long dup2x2value2 = this.stack.readLong();
				// Bottom to top, the two long-width values b a become a b a.
				this.stack.write(dup2x2value1);
				this.stack.write(dup2x2value2);
				this.stack.write(dup2x2value1);
				break;
			}
			case 0x5F: // swap - Instruction: swap
			{
				// swap top two values on the stack
				int swapval1 = this.stack.readInt();
				int swapval2 = this.stack.readInt();
				this.stack.write(swapval1);
				this.stack.write(swapval2);
				break;
			}
			case 0x60: // iadd - Instruction: iadd
				// add two integers
				this.stack.write((this.stack.readInt() + this.stack.readInt()));
				break;
			case 0x61: // ladd - Instruction: ladd
				// add two longs
				this.stack.write((this.stack.readLong() + this.stack.readLong()));
				break;
			case 0x62: // fadd - Instruction: fadd
				// add two floats
				this.stack.write((this.stack.readFloat() + this.stack.readFloat()));
				break;
			case 0x63: // dadd - Instruction: dadd
				// add two doubles
				this.stack.write((this.stack.readDouble() + this.stack.readDouble()));
				break;
			case 0x64: // isub - Instruction: isub
			{
				// subtract two integers
				int val2 = this.stack.readInt();
				int val1 = this.stack.readInt();
				this.stack.write(val1 - val2);
				break;
			}
			case 0x65: // lsub - Instruction: lsub
			{
				// subtract two longs
				long lsubvalue2 = this.stack.readLong();
				long lsubvalue1 = this.stack.readLong();
				this.stack.write(lsubvalue1 - lsubvalue2);
				break;
			}
			case 0x66: // fsub - Instruction: fsub
			{
				// subtract two floats
				float fsubvalue2 = this.stack.readFloat();
				float fsubvalue1 = this.stack.readFloat();
				this.stack.write(fsubvalue1 - fsubvalue2);
				break;
			}
			case 0x67: // dsub - Instruction: dsub
			{
				// subtract two doubles
				double dsubvalue2 = this.stack.readDouble();
				double dsubvalue1 = this.stack.readDouble();
				this.stack.write(dsubvalue1 - dsubvalue2);
				break;
			}
			case 0x68: // imul - Instruction: imul
				// multiply two integers
				this.stack.write((this.stack.readInt() * this.stack.readInt()));
				break;
			case 0x69: // lmul - Instruction: lmul
				// multiply two longs
				this.stack.write((this.stack.readLong() * this.stack.readLong()));
				break;
			case 0x6A: // fmul - Instruction: fmul
				// multiply two floats
				this.stack.write((this.stack.readFloat() * this.stack.readFloat()));
				break;
			case 0x6B: // dmul - Instruction: dmul
				// multiply two doubles
				this.stack.write((this.stack.readDouble() * this.stack.readDouble()));
				break;
			case 0x6C: // idiv - Instruction: idiv
			{
				// divide two integers
				int idivvalue2 = this.stack.readInt();
				int idivvalue1 = this.stack.readInt();
				// A zero divisor throws ArithmeticException to its handler. Integer.MIN_VALUE / -1
				// wraps to Integer.MIN_VALUE.
				this.stack.write(idivvalue1 / idivvalue2);
				break;
			}
			case 0x6D: // ldiv - Instruction: ldiv
			{
				// divide two longs
				long ldivvalue2 = this.stack.readLong();
				long ldivvalue1 = this.stack.readLong();
				// A zero divisor throws ArithmeticException to its handler. Long.MIN_VALUE / -1
				// wraps.
				this.stack.write(ldivvalue1 / ldivvalue2);
				break;
			}
			case 0x6E: // fdiv - Instruction: fdiv
			{
				// divide two floats
				float fdivval2 = this.stack.readFloat();
				float fdivval1 = this.stack.readFloat();
				// Floating division never throws. x / 0 gives an infinity, or NaN when x is 0 or
				// NaN.
				this.stack.write(fdivval1 / fdivval2);
				break;
			}
			case 0x6F: // ddiv - Instruction: ddiv
			{
				// divide two doubles
				double ddivval2 = this.stack.readDouble();
				double ddivval1 = this.stack.readDouble();
				this.stack.write(ddivval1 / ddivval2);
				break;
			}
			case 0x70: // irem - Instruction: irem
			{
				// remainder 2 integers
				int iremvalue2 = this.stack.readInt();
				int iremvalue1 = this.stack.readInt();
				// The remainder takes the sign of the dividend. For example, -7 % 3 = -1 and 7 %
				// -3 = 1. A zero divisor throws ArithmeticException to its handler.
				int irem = iremvalue1 % iremvalue2;
				this.stack.write(irem);
				break;
			}
			case 0x71: // lrem - Instruction: lrem
			{
				// remainder 2 longs
				long lremvalue2 = this.stack.readLong();
				long lremvalue1 = this.stack.readLong();
				this.stack.write((lremvalue1 % lremvalue2));
				break;
			}
			case 0x72: // frem - Instruction: frem
			{
				// remainder 2 floats
				float fremval2 = this.stack.readFloat();
				float fremval1 = this.stack.readFloat();
				this.stack.write(fremval1 % fremval2);
				break;
			}
			case 0x73: // drem - Instruction: drem
			{
				// remainder 2 doubles
				double dremval2 = this.stack.readDouble();
				double dremval1 = this.stack.readDouble();
				this.stack.write(dremval1 % dremval2);
				break;
			}
			case 0x74: // ineg - Instruction: ineg
				// negate integer
				this.stack.write((-1 * this.stack.readInt()));
				break;
			case 0x75: // lneg - Instruction: lneg
				// negate long
				this.stack.write((-1L * this.stack.readLong()));
				break;
			case 0x76: // fneg - Instruction: fneg
				// negate float
				this.stack.write((-1f * this.stack.readFloat()));
				break;
			case 0x77: // dneg - Instruction: dneg
				// negate double
				this.stack.write((-1d * this.stack.readDouble()));
				break;
			case 0x78: // ishl - Instruction: ishl
			{
				// shift left int
				int ishlvalue2 = this.stack.readInt();
				int ishlvalue1 = this.stack.readInt();
				// The shift count is on top, so it is popped first. Java masks int shift counts to
				// the low 5 bits, so a count of 33 shifts by 1.
				this.stack.write(ishlvalue1 << ishlvalue2);
				break;
			}
			case 0x79: // lshl - Instruction: lshl
			{
				// shift left long
				long lshlvalue2 = this.stack.readInt();
				long lshlvalue1 = this.stack.readLong();
				this.stack.write(lshlvalue1 << lshlvalue2);
				break;
			}
			case 0x7A: // ishr - Instruction: ishr
			{
				// shift right int
				int ishrvalue2 = this.stack.readInt();
				int ishrvalue1 = this.stack.readInt();
				this.stack.write(ishrvalue1 >> ishrvalue2);
				break;
			}
			case 0x7B: // lshr - Instruction: lshr
			{
				// shift right long
				long lshrvalue2 = this.stack.readInt();
				long lshrvalue1 = this.stack.readLong();
				this.stack.write(lshrvalue1 >> lshrvalue2);
				break;
			}
			case 0x7C: // iushr - Instruction: iushr
			{
				// shift logical right int
				int iushrvalue2 = this.stack.readInt();
				int iushrvalue1 = this.stack.readInt();
				// >>> fills with zeros. For example, -8 >>> 28 = 15.
				this.stack.write(iushrvalue1 >>> iushrvalue2);
				break;
			}
			case 0x7D: // lushr - Instruction: lushr
			{
				// shift logical right long
				long lushrvalue2 = this.stack.readInt();
				long lushrvalue1 = this.stack.readLong();
				this.stack.write(lushrvalue1 >>> lushrvalue2);
				break;
			}
			case 0x7E: // iand - Instruction: iand
			{
				// bitwise and int
				int iandvalue2 = this.stack.readInt();
				int iandvalue1 = this.stack.readInt();
				this.stack.write(iandvalue1 & iandvalue2);
				break;
			}
			case 0x7F: // land - Instruction: land
			{
				// bitwise and long
				long landvalue2 = this.stack.readLong();
				long landvalue1 = this.stack.readLong();
				this.stack.write(landvalue1 & landvalue2);
				break;
			}
			case 0x80: // ior - Instruction: ior
			{
				// bitwise or int
				int iorvalue2 = this.stack.readInt();
				int iorvalue1 = this.stack.readInt();
				this.stack.write(iorvalue1 | iorvalue2);
				break;
			}
			case 0x81: // lor - Instruction: lor
				// bitwise or long
				this.stack.write(this.stack.readLong() | this.stack.readLong());
				break;
			case 0x82: // ixor - Instruction: ixor
				// bitwise xor int
				this.stack.write((this.stack.readInt() ^ this.stack.readInt()));
				break;
			case 0x83: // lxor - Instruction: lxor
			{
				// bitwise xor long
				long lxorvalue2 = this.stack.readLong();
				long lxorvalue1 = this.stack.readLong();
				this.stack.write((lxorvalue1 ^ lxorvalue2));
				break;
			}
			case 0x84: // iinc - Instruction: iinc
			{
				// The first operand is an unsigned local index, because the cast binds before &
				// 0xFF. The second operand is a signed byte, so 0xFF decrements the local by 1.
				int iincindex = (int) this.bytecode[++this.index] & 0xFF;
				int iinclocalvalue = this.localVars.GetLocalInt(iincindex);
				this.localVars.AddLocalInt(iincindex, (iinclocalvalue + this.bytecode[++this.index]));
				break;
			}
			case 0x85: // i2l - Instruction: i2l
				// int to long conversion
				this.stack.write(new Integer(this.stack.readInt()).longValue());
				break;
			case 0x86: // i2f - Instruction: i2f
				// int to float conversion
				this.stack.write(new Integer(this.stack.readInt()).floatValue());
				break;
			case 0x87: // i2d - Instruction: i2d
				// int to double conversion
				this.stack.write(new Integer(this.stack.readInt()).doubleValue());
				break;
			case 0x88: // l2i - Instruction: l2i
				// long to int conversion
				this.stack.write(new Long(this.stack.readLong()).intValue());
				break;
			case 0x89: // l2f - Instruction: l2f
				// long to float conversion
				this.stack.write(new Long(this.stack.readLong()).floatValue());
				break;
			case 0x8A: // l2d - Instruction: l2d
				// long to double conversion
				this.stack.write(new Long(this.stack.readLong()).doubleValue());
				break;
			case 0x8B: // f2i - Instruction: f2i
				// float to int conversion
				this.stack.write(new Float(this.stack.readFloat()).intValue());
				break;
			// The same as a (long) cast: NaN becomes 0, and out-of-range values clamp to the long
			// limits.
			case 0x8C: // f2l - Instruction: f2l
				// float to long conversion
				this.stack.write(new Float(this.stack.readFloat()).longValue());
				break;
			case 0x8D: // f2d - Instruction: f2d
				// float to double conversion
				this.stack.write(new Float(this.stack.readFloat()).doubleValue());
				break;
			case 0x8E: // d2i - Instruction: d2i
			{
				// double to int conversion
				int intval = new Double(this.stack.readDouble()).intValue();
				this.stack.write(intval);
				break;
			}
			case 0x8F: // d2l - Instruction: d2l
			{
				// double to long conversion
				long longval = new Double(this.stack.readDouble()).longValue();
				this.stack.write(longval);
				break;
			}
			case 0x90: // d2f - Instruction: d2f
			{
				// double to float
				float flval = new Double(this.stack.readDouble()).floatValue();
				this.stack.write(flval);
				break;
			}
			case 0x91: // i2b - Instruction: i2b
				// int to byte
				this.stack.write(new Integer(this.stack.readInt()).byteValue());
				break;
			case 0x92: // i2c - Instruction: i2c
				// int to char, zero-extended back to int
				this.stack.write((int) (char) this.stack.readInt());
				break;
			case 0x93: // i2s - Instruction: i2s
				// int to short
				this.stack.write(new Integer(this.stack.readInt()).shortValue());
				break;
			case 0x94: // lcmp - Instruction: lcmp
			{
				// compares two longs values, pushes int to stack
				// 1 val1 > val2
				// 0 val1 = val2
				// -1 val1 < val2
				long lcmpval2 = this.stack.readLong();
				long lcmpval1 = this.stack.readLong();
				if (lcmpval1 == lcmpval2) {
					this.stack.write(0); // values are equal
				} else if (lcmpval1 > lcmpval2) {
					this.stack.write(1); // value 1 is the larger of the two
				} else {
					this.stack.write(-1); // value 2 is the larger of the two
				}
				break;
			}
			case 0x95: // fcmpl - Instruction: fcmpl
			{
				// compares two float values
				// NaN is put on the stack with a -1
				// 1 val1 > val2
				// 0 val1 = val2
				// -1 val1 < val2
				float fcmplval2 = this.stack.readFloat(), fcmplval1 = this.stack.readFloat();
				if (Double.isNaN(fcmplval1) || Double.isNaN(fcmplval2)) {
					this.stack.write(-1);
				} else {
					if (fcmplval1 == fcmplval2) {
						this.stack.write(0);
					} else if (fcmplval1 > fcmplval2) {
						this.stack.write(1);
					} else {
						this.stack.write(-1);
					}
				}
				break;
			}
			case 0x96: // fcmpg - Instruction: fcmpg
			{
				// compares two float values
				// NaN is put on the stack with a 1 (+1 representation)
				// 1 val1 > val2
				// 0 val1 = val2
				// -1 val1 < val2
				float fcmpgval2 = this.stack.readFloat(), fcmpgval1 = this.stack.readFloat();
				if (Double.isNaN(fcmpgval1) || Double.isNaN(fcmpgval2)) {
					this.stack.write(1);
				} else {
					if (fcmpgval1 == fcmpgval2) {
						this.stack.write(0);
					} else if (fcmpgval1 > fcmpgval2) {
						this.stack.write(1);
					} else {
						this.stack.write(-1);
					}
				}
				break;
			}
			case 0x97: // dcmpl - Instruction: dcmpl
			{
				// compares two double values
				// NaN is put on the stack with a -1
				// 1 val1 > val2
				// 0 val1 = val2
				// -1 val1 < val2
				double dcmplval2 = this.stack.readDouble(), dcmplval1 = this.stack.readDouble();
				if (Double.isNaN(dcmplval1) || Double.isNaN(dcmplval2)) {
					this.stack.write(-1);
				} else {
					if (dcmplval1 == dcmplval2) {
						this.stack.write(0);
					} else if (dcmplval1 > dcmplval2) {
						this.stack.write(1);
					} else {
						this.stack.write(-1);
					}
				}
				break;
			}
			case 0x98: // dcmpg - Instruction: dcmpg
			{
				// compares two double values
				// NaN is put on the stack with a 1 (+1 representation)
				// 1 val1 > val2
				// 0 val1 = val2
				// -1 val1 < val2
				double dcmpgval2 = this.stack.readDouble(), dcmpgval1 = this.stack.readDouble();
				if (Double.isNaN(dcmpgval1) || Double.isNaN(dcmpgval2)) {
					this.stack.write(1);
				} else {
					if (dcmpgval1 == dcmpgval2) {
						this.stack.write(0);
					} else if (dcmpgval1 > dcmpgval2) {
						this.stack.write(1);
					} else {
						this.stack.write(-1);
					}
				}
				break;
			}
			case 0x99: // ifeq - Instruction: ifeq
			{
				// Branch offsets are relative to the address of the branch opcode itself, so that
				// address is saved before the operand bytes are consumed. By precedence the
				// operand reads as (hi << 8) | (lo & 0xFF), with the high byte signed. For
				// example, 0xFF 0xF6 gives -10, a backward jump. If the branch is not taken, index
				// stays on the last operand byte.
				int ifx_eqindex = this.index;
				int if_eqindex = this.bytecode[++this.index] << 8 | this.bytecode[++this.index] & 0xFF;
				int if_eqvalue = this.stack.readInt();
				if (if_eqvalue == 0) { // value matches case with if instruction
					this.index = (ifx_eqindex + if_eqindex) - 1; // -1 present to account for
					// the index++ at the bottom of the method
				}
				break;
			}
			case 0x9A: // ifne - Instruction: ifne
			{
				int ifx_neindex = this.index;
				int if_neindex = this.bytecode[++this.index] << 8 | this.bytecode[++this.index] & 0xFF;
				int if_nevalue = this.stack.readInt();
				if (if_nevalue != 0) { // value matches case with if instruction
					this.index = (ifx_neindex + if_neindex) - 1; // -1 present to account for
					// the index++ at the bottom of the method
				}
				break;
			}
			case 0x9B: // iflt - Instruction: iflt
			{
				int ifx_ltindex = this.index;
				int if_ltindex = this.bytecode[++this.index] << 8 | this.bytecode[++this.index] & 0xFF;
				int if_ltvalue = this.stack.readInt();
				// Jumps only for strictly negative values; 0 falls through.
				if (if_ltvalue < 0) { // value matches case with if instruction
					this.index = (ifx_ltindex + if_ltindex) - 1; // -1 present to account for
					// the index++ at the bottom of the method
				}
				break;
			}
			case 0x9C: // ifge - Instruction: ifge
			{
				int ifx_geindex = this.index;
				int if_geindex = this.bytecode[++this.index] << 8 | this.bytecode[++this.index] & 0xFF;
				int if_gevalue = this.stack.readInt();
				if (if_gevalue >= 0) { // value matches case with if instruction
					this.index = (ifx_geindex + if_geindex) - 1; // -1 present to account for
					// the index++ at the bottom of the method
				}
				break;
			}
			case 0x9D: // ifgt - Instruction: ifgt
			{
				int ifx_gtindex = this.index;
				int if_gtindex = this.bytecode[++this.index] << 8 | this.bytecode[++this.index] & 0xFF;
				int if_gtvalue = this.stack.readInt();
				if (if_gtvalue > 0) { // value matches case with if instruction
					this.index = (ifx_gtindex + if_gtindex) - 1; // -1 present to account for
					// the index++ at the bottom of the method
				}
				break;
			}
			case 0x9E: // ifle - Instruction: ifle
			{
				int ifx_leindex = this.index;
				int if_leindex = this.bytecode[++this.index] << 8 | this.bytecode[++this.index] & 0xFF;
				int if_levalue = this.stack.readInt();
				if (if_levalue <= 0) { // value matches case with if instruction
					this.index = (ifx_leindex + if_leindex) - 1; // -1 present to account for
					// the index++ at the bottom of the method
				}
				break;
			}
			case 0x9F: // if_icmpeq - Instruction: if_icmpeq
			{
				int ifx_icmpeqindex = this.index;
				int if_icmpeqindex = this.bytecode[++this.index] << 8 | this.bytecode[++this.index] & 0xFF;
				// The second operand is on top, so it is popped first.
				int if_icmpeq2 = this.stack.readInt();
				int if_icmpeq1 = this.stack.readInt();
				if (if_icmpeq1 == if_icmpeq2) { // value matches case with if instruction
					this.index = (ifx_icmpeqindex + if_icmpeqindex) - 1; // -1 present to account for
					// the index++ at the bottom of the method
				}
				break;
			}
			case 0xA0: // if_icmpne - Instruction: if_icmpne
			{
				// jump if the two int from the stack are not equal
				int ifx_icmpneindex = this.index;
				int if_icmpneindex = this.bytecode[++this.index] << 8 | this.bytecode[++this.index] & 0xFF;
				int if_icmpne2 = this.stack.readInt();
				int if_icmpne1 = this.stack.readInt();
				if (if_icmpne1 != if_icmpne2) { // value matches case with if instruction
					this.index = (ifx_icmpneindex + if_icmpneindex) - 1; // -1 present to account for
					// the index++ at the bottom of the method
				}
				break;
			}
			case 0xA1: // if_icmplt - Instruction: if_icmplt
			{
				// jump if the two int from the stack are less than
				int ifx_icmpltindex = this.index;
				int if_icmpltindex = (short) this.bytecode[++this.index] << 8 | this.bytecode[++this.index] & 0xFF;
				int if_icmplt2 = this.stack.readInt();
				int if_icmplt1 = this.stack.readInt();
				if (if_icmplt1 < if_icmplt2) { // value matches case with if instruction
					this.index = (ifx_icmpltindex + if_icmpltindex) - 1; // -1 present to account for
					// the index++ at the bottom of the method
				}
				break;
			}
			case 0xA2: // if_icmpge - Instruction: if_icmpge
			{
				// jump if the two int from the stack are greater than or equal to
				int ifx_icmpgeindex = this.index;
				int if_icmpgeindex = this.bytecode[++this.index] << 8 | this.bytecode[++this.index] & 0xFF;
				int if_icmpge2 = this.stack.readInt();
				int if_icmpge1 = this.stack.readInt();
				if (if_icmpge1 >= if_icmpge2) { // value matches case with if instruction
					this.index = (ifx_icmpgeindex + if_icmpgeindex) - 1; // -1 present to account for
					// the index++ at the bottom of the method
				}
				if (this.index < 0) {
					System.out.println();
				}
				break;
			}
			case 0xA3: // if_icmpgt - Instruction: if_icmpgt
			{
				// jump if the two int from the stack are greater than
				int ifx_icmpgtindex = this.index;
				int if_icmpgtindex = this.bytecode[++this.index] << 8 | this.bytecode[++this.index] & 0xFF;
				int if_icmpgt2 = this.stack.readInt();
				int if_icmpgt1 = this.stack.readInt();
				if (if_icmpgt1 > if_icmpgt2) { // value matches case with if instruction
					this.index = (ifx_icmpgtindex + if_icmpgtindex) - 1; // -1 present to account for
					// the index++ at the bottom of the method
				}
				break;
			}
			case 0xA4: // if_icmple - Instruction: if_icmple
			{
				// jump if the two int from the stack are less than or equal to
				int ifx_icmpleindex = this.index;
				int if_icmpleindex = this.bytecode[++this.index] << 8 | this.bytecode[++this.index] & 0xFF;
				int if_icmple2 = this.stack.readInt();
				int if_icmple1 = this.stack.readInt();
				if (if_icmple1 <= if_icmple2) { // value matches case with if instruction
					this.index = (ifx_icmpleindex + if_icmpleindex) - 1; // -1 present to account for
					// the index++ at the bottom of the method
				}
				break;
			}
			case 0xA5: // if_acmp - Instruction: if_acmpeq
			{
				int ifx_acmindex = this.index;
				int if_acmindex = this.bytecode[++this.index] << 8 | this.bytecode[++this.index] & 0xFF;
				if (isSameObject(this.stack.readRef(), this.stack.readRef())) {
					this.index = (ifx_acmindex + if_acmindex) - 1; // -1 present to account for
					// the index++ at the bottom of the method
				}
				break;
			}
			case 0xA6: // if_acmpne - Instruction: if_acmpne
			{
				int ifx_acmneindex = this.index;
				int if_acmneindex = this.bytecode[++this.index] << 8 | this.bytecode[++this.index] & 0xFF;
				if (!isSameObject(this.stack.readRef(), this.stack.readRef())) {
					this.index = (ifx_acmneindex + if_acmneindex) - 1; // -1 present to account for
					// the index++ at the bottom of the method
				}
				break;
			}
			case 0xA7: // goto - Instruction: goto
			{
				// Branches to a statement at the specified index
				int gotoindex = this.index;
				// current + 2 bytes as the jump index
				// a jump could be forwards of backwards so we need the "short" signed value
				int gotoval = (short) ((this.bytecode[++this.index] & 0xFF) << 8
						| (this.bytecode[++this.index] & 0xFF));
				this.index = (gotoindex + gotoval) - 1;
				break;
			}
			case 0xA8: {
				int jsrindex = this.index;
				int jsraddr = (short) ((this.bytecode[++this.index] << 8) | this.bytecode[++this.index]);
				this.stack.write(this.index);
				this.index = (jsrindex + jsraddr) - 1;
				break;
			}
			case 0xAA: // tableswitch - Instruction: tableswitch
			{
				// The offsets are relative to the opcode address, so it is saved before the
				// padding skip. The loop skips 0 to 3 padding bytes so that the next byte read
				// starts on a multiple of 4. For example, an opcode at 5 moves index to 7 and
				// reading starts at 8. An opcode at 3 needs no skip.
				int tableSwitchGotoIndex = this.index;
				int i = 0;
				for (; i <= 3; i++) {
					if (((this.index + i) + 1) % 4 == 0) {
						this.index += i;
						break;
					}
				}
				int tableSwitchdefOffset = readOperandInt();
				int tableSwitchLow = readOperandInt();
				int tableSwitchHigh = readOperandInt();
				int tableSwitchVal = this.stack.readInt();
				if (tableSwitchVal >= tableSwitchLow && tableSwitchVal <= tableSwitchHigh) {
					// Each jump table entry is 4 bytes. Index sits on the last byte of the high
					// value, so skipping 4 * (value - low) bytes places the next read on the
					// matching entry. value == low reads the first entry.
					this.index += 4 * (tableSwitchVal - tableSwitchLow);
					int tableSwitchOffset = readOperandInt();
					this.index = (tableSwitchGotoIndex + tableSwitchOffset) - 1;
				} else {
					this.index = (tableSwitchGotoIndex + tableSwitchdefOffset) - 1;
				}
				break;
			}
			case 0xAB: // lookupswitch - Instruction: lookupswitch
			{
				// Branch based on an int match to a value in a table of ints
				int gotoIndex = this.index;
				// Same 4-byte alignment as tableswitch, measured from the lookupswitch opcode.
				int i = 0;
				for (; i <= 3; i++) {
					if (((this.index + i) + 1) % 4 == 0) {
						this.index += i;
						break;
					}
				}
				// Get the default offset
				int defOffset = readOperandInt();
				// get the number of case offset pairs if the key match on pairs
				int numPairs = readOperandInt();
				// Do a linear search for the key
				int key = this.stack.readInt();
				boolean matched = false;
				// Each pair is a 4-byte key followed by a 4-byte offset. A non-matching key skips
				// its offset bytes, so the next read starts at the following key.
				for (int j = 0; j < numPairs; j++) {
					int caseKey = readOperandInt();
					if (key == caseKey) {
						int offset = readOperandInt();
						this.index = (gotoIndex + offset) - 1;
						matched = true;
						break;
					} else {
						this.index += 4;
					}
				}
				// No match, branch to default offset
				if (!matched) {
					this.index = gotoIndex + defOffset - 1;
				}
				if (this.index < 0) {
					System.out.println();
				}
				break;
			}
			case 0xAC: // ireturn - Instruction: ireturn
			{
				// return an int from the method
				int iretvalue = this.stack.readInt();
				// The result is popped first. The stack pointer is then reset to the frame's
				// return position, which discards any operand values the method left behind.
				// Finally the result is pushed back for the caller. execute = false causes the
				// frame to be popped after the program counter is saved.
				this.stack.setStackPointer((this.returnStackPointer));
				this.stack.write(iretvalue);
				execute = false;
				break;
			}
			case 0xAD: // lreturn - Instruction: lreturn
			{
				// return a long from the method
				long lretvalue = this.stack.readLong();
				this.stack.setStackPointer((this.returnStackPointer));
				this.stack.write(lretvalue);
				execute = false;
				break;
			}
			case 0xAE: // freturn - Instruction: freturn
			{
				// return a float from the method
				float fretvalue = this.stack.readFloat();
				this.stack.setStackPointer((this.returnStackPointer));
				this.stack.write(fretvalue);
				execute = false;
				break;
			}
			case 0xAF: // dreturn - Instruction: dreturn
			{
				// return a double from the method
				double dretvalue = this.stack.readDouble();
				this.stack.setStackPointer((this.returnStackPointer));
				this.stack.write(dretvalue);
				execute = false;
				break;
			}
			case 0xB0: // areturn - Instruction: areturn
			{
				// return a reference from the method
				int aretvalue = this.stack.readInt();
				this.stack.setStackPointer((this.returnStackPointer));
				this.stack.write(aretvalue);
				execute = false;
				break;
			}
			case 0xB1: // return - Instruction: return
				// Return from a void method, updates stack pointer
				this.stack.setStackPointer((this.returnStackPointer));
				execute = false;
				break;
			case 0xB2: { // getstatic - Instruction: getstatic
				// The constant pool index is unsigned 16-bit. Resolving the field and pushing its
				// value are done by the class manager.
				int getstaticIndex = ((this.bytecode[++this.index] & 0xFF) << 8)
						| (this.bytecode[++this.index] & 0xFF);
				this.classManager.getStaticVariable(this.currentClass, getstaticIndex, this.stack, this.references);
				break;
			}
			case 0xB3: { // putstatic - Instruction: putstatic
				int putstaticIndex = ((this.bytecode[++this.index] & 0xFF) << 8)
						| (this.bytecode[++this.index] & 0xFF);
				this.classManager.setStaticVariable(this.currentClass, putstaticIndex, this.stack, this.references);
				break;
			}
			case 0xB4: { // getfield - Instruction: getfield
				int getfieldIndex = ((this.bytecode[++this.index] & 0xFF) << 8)
						| (this.bytecode[++this.index] & 0xFF);
				// Only the object reference is popped here; Reference.getVariable pushes the field
				// value itself.
				int getfieldRef = this.stack.readInt();
				Reference getfRef = this.references.getReference(getfieldRef);
				getfRef.getVariable(this.currentClass, getfieldIndex, this.stack, this.references);
				break;
			}
			case 0xB5: // putfield - Instruction: putfield
			{
				// store a value in a field in an object
				int putFieldIndex = ((this.bytecode[++this.index] & 0xFF) << 8)
						| (this.bytecode[++this.index] & 0xFF);
				// The width of the value on the stack comes from the field's variable length.
				// Lengths above 4 bytes are read as one long; anything else is read as an int and
				// widened to long for setVariable. The value lies above the object reference, so
				// it must be popped before the reference.
				int putfieldVarLen = this.currentClass.getVariableLength(putFieldIndex);
				long putfieldValue;
				if (putfieldVarLen > 4) {
					putfieldValue = this.stack.readLong();
				} else {
					putfieldValue = this.stack.readInt();
				}
				int putfieldRef = this.stack.readInt();
				Reference putfRef = this.references.getReference(putfieldRef);
				putfRef.setVariable(this.currentClass, putFieldIndex, this.stack, this.references, putfieldValue);
				break;
			}
			case 0xB6: // invokevirtual - Instruction: invokevirtual
			{
				// The flag pairs passed to runMethod are (false, true) for invokevirtual and
				// invokeinterface, (false, false) for invokespecial, and (true, false) for
				// invokestatic. If runMethod pushes a frame, the next oneStep sees a new peekCall
				// and switches to it.
				int virtualMethodIndex = ((this.bytecode[++this.index] & 0xFF) << 8)
						| (this.bytecode[++this.index] & 0xFF);
				this.currentClass.runMethod(virtualMethodIndex, this.references, this.stack, this.localVars, false, true,
						process);
				break;
			}
			case 0xB7: // invokespecial - Instruction: invokespecial
			{
				int specialMethodIndex = ((this.bytecode[++this.index] & 0xFF) << 8)
						| (this.bytecode[++this.index] & 0xFF);
				this.currentClass.runMethod(specialMethodIndex, this.references, this.stack, this.localVars, false, false,
						process);
				break;
			}
			case 0xB8: // invokestatic - Instruction: invokestatic
			{
				int staticMethodIndex = ((this.bytecode[++this.index] & 0xFF) << 8)
						| (this.bytecode[++this.index] & 0xFF);
				this.currentClass.runMethod(staticMethodIndex, this.references, this.stack, this.localVars, true, false,
						process);
				break;
			}
			case 0xB9: // invokeinterface - Instruction: invokeinterface
			{
				int interfaceMethodIndex = ((this.bytecode[++this.index] & 0xFF) << 8)
						| (this.bytecode[++this.index] & 0xFF);
				// these two bytes are not used
				this.index += 2;
				this.currentClass.runMethod(interfaceMethodIndex, this.references, this.stack, this.localVars, false, true,
						process);
				break;
			}
			case 0xBB: // new - Instruction: new
			{
				int indexnew = ((this.bytecode[++this.index] & 0xFF) << 8) | (this.bytecode[++this.index] & 0xFF);
				// The new object is stored in the reference table, and its slot index is what gets
				// pushed.
				Reference newRef = this.classManager.createReference(this.currentClass.getClassType(indexnew));
				int newRefIndex = this.references.putReference(newRef);
				this.stack.writeRef(newRefIndex);
				break;
			}
			case 0xBC: // newarray - Instruction: newarray
			{
				// create a primitive array of the given atype and push its reference
				int newArrayAType = this.bytecode[++this.index];
				int newarrayRefToStack = this
						.references
						.putReference(this.classManager.createArray(this.currentClass, this.stack, newArrayAType, 1));
				this.stack.write(newarrayRefToStack);
				break;
			}
			case 0xBD: // anewarray - Instruction: anewarray
			{
				// create a new array of the length on the stack of the index specified
				int anewarrayIndex = ((this.bytecode[++this.index] & 0xFF) << 8)
						| (this.bytecode[++this.index] & 0xFF);
				// One dimension; the length is taken from the stack inside createReferenceArray.
				Reference anewArray = this.classManager.createReferenceArray(this.currentClass, this.stack, anewarrayIndex,
						1);
				this.stack.write(this.references.putReference(anewArray));
				break;
			}
			case 0xBE: // arraylength - Instruction: arraylength
			{
				// push the array length of the topmost stack array onto the stack
				Reference arrayLengthRef = this.references.getReference(this.stack.readInt());
				// The popped value is treated as an array reference slot.
				int arrayLength = ((Array) arrayLengthRef).getLength();
				this.stack.write(arrayLength);
				break;
			}
			case 0xBF: // athrow - Instruction: athrow
			{
				// throw an exception or error by reference at the top of the stack; oneStep takes
				// it to its handler
				throw new ThrownException(this.references.getReference(this.stack.readRef()));
			}
			case 0xC0: // checkcast - Instruction: checkcast
			{
				// check the class cast of a non-null reference,
				// then push the reference back to the stack
				int chkcastindex = ((this.bytecode[++this.index] & 0xFF) << 8) | (this.bytecode[++this.index] & 0xFF);
				// A missing reference skips the cast check. The index pushed is whatever
				// putReference returns for the reference, not the index that was popped.
				int objectref = this.stack.readInt();
				Reference chkCastRef = this.references.getReference(objectref);
				if (chkCastRef != null) {
					chkCastRef.checkCast(this.currentClass, chkcastindex);
				}
				this.stack.write(this.references.putReference(chkCastRef));
				break;
			}
			case 0xC1: // instanceof - Instruction: instanceof
			{
				// determines if a reference at a given index is of a certain class
				// if true then push 1 else 0
				int instanceofIndex = ((this.bytecode[++this.index] & 0xFF) << 8)
						| (this.bytecode[++this.index] & 0xFF);
				Reference instanceofRef = this.references.getReference(this.stack.readRef());
				// The test result is pushed as int 1 or 0.
				if (instanceofRef.isInstanceOf(this.currentClass, instanceofIndex)) {
					this.stack.write(1);
				} else {
					this.stack.write(0);
				}
				break;
			}
			case 0xC2: // monitorenter - Instruction: monitorenter
			{
				// Acquire monitor on instruction
				Reference enterMonitorReference = this.references.getReference(this.stack.readRef());
				// The reference is validated before the process takes the monitor. Every
				// monitorenter must be matched by a monitorexit on the same reference.
				process.monitorEnter(MonitorValidator.validateReference(enterMonitorReference));
				break;
			}
			case 0xC3: // monitorexit - Instruction: monitorexit
			{
				// Release monitor on instruction
				Reference exitMonitorReference = this.references.getReference(this.stack.readRef());
				process.monitorExit(MonitorValidator.validateReference(exitMonitorReference));
				break;
			}
			case 0xC5: {
				int multiArrayIndex = ((this.bytecode[++this.index] & 0xFF) << 8) | (this.bytecode[++this.index] & 0xFF);
				int multiArrayDim = this.bytecode[++this.index];
				// The dimension count operand is passed on, and the lengths are taken from the
				// stack inside createReferenceArray.
				Reference multiArrayRef = this.classManager.createReferenceArray(this.currentClass, this.stack,
						multiArrayIndex, multiArrayDim);
				this.stack.write(this.references.putReference(multiArrayRef));
				break;
			}
			case 0xC6: {
				// jump if top of stack is null reference
				int ifx_inindex = this.index;
				int if_inindex = this.bytecode[++this.index] << 8 | this.bytecode[++this.index] & 0xFF;
				int if_invalue = this.stack.readRef();
				Reference if_iniRef = this.references.getReference(if_invalue);
				// Null is recognised both as a slot with no reference and as a reference whose
				// isNull() is true, such as one pushed by aconst_null.
				if (if_iniRef == null || if_iniRef.isNull()) { // value matches case with if instruction
					this.index = (ifx_inindex + if_inindex) - 1; // -1 present to account for
					// the index++ at the bottom of the method
				}
				break;
			}
			case 0xC7: {
				// jump if top of stack is not a null reference
				int ifx_nnindex = this.index;
				int if_nnindex = this.bytecode[++this.index] << 8 | this.bytecode[++this.index] & 0xFF;
				int if_nnvalue = this.stack.readRef();
				Reference toTest = this.references.getReference(if_nnvalue);
				if (toTest != null && !toTest.isNull()) { // value matches case with if
					this.index = (ifx_nnindex + if_nnindex) - 1; // -1 present to account for
					// the index++ at the bottom of the method
				}
				break;
			}
			case 0xC8: // goto_w
			{
				// The offset is relative to the opcode, as for goto.
				int gotowindex = this.index;
				int gotowval = readOperandInt();
				this.index = (gotowindex + gotowval) - 1;
				break;
			}
			case 0xC9: {
				int jsrwindex = this.index;
				int jsrwaddr = readOperandInt();
				this.stack.write(this.index);
				this.index = (jsrwindex + jsrwaddr) - 1;
				break;
			}
			default:
				break;
			}
			// Each case leaves index on its last operand byte, or on its branch target minus one,
			// so this single increment moves to the next instruction.
			this.index++;
		} else {
			execute = false;
		}
		// The program counter is stored on every step, not only on frame changes. A later reload,
		// after another process or a nested call, therefore resumes at the right instruction.
		this.callStackLevel.setProgramCounter(this.index);
		if (!execute) {
			// A finished frame is popped after its counter is saved. If frames remain, true is
			// returned and the changed peekCall forces a reload on the next step. If none remain,
			// the result is taken from the stack.
			process.getInterpretingContext().popCall();
			if (process.getInterpretingContext().isCallStackEmpty()) {
				this.setReturnValue((process));
				return false;
			}
		}
		return true;
	}
}
