package san.interpreter.sanint.interpreter;

import org.apache.log4j.Logger;

import san.interpreter.sanint.classLoading.Array;
import san.interpreter.sanint.classLoading.ClassManager;
import san.interpreter.sanint.classLoading.HardClass;
import san.interpreter.sanint.classLoading.Reference;
import san.interpreter.sanint.classLoading.SoftReference;
import san.interpreter.sanint.executeMonitor.ExecuteMonitor;

/**
 * Runs one method body opcode by opcode on a stack and local variable table that the caller
 * supplies. Objects and arrays never sit on the stack directly. The stack holds int indices into
 * References, and every consumer turns them back into objects with references.getReference.
 */
public class InterpreterBytecode {

	private final static transient Logger log = Logger
			.getLogger(InterpreterBytecode.class);

	/**
	 * Used to read and write static fields and to create objects and arrays for new, newarray and
	 * anewarray.
	 */
	ClassManager cm = null;

	/**
	 * Byte code interpreter 
	 * 
	 * @param cm
	 *            Vazba na ClassManager
	 * @param maxRepeatCount
	 *            Maximalni doba me dvema prikazy
	 */
	public InterpreterBytecode(ClassManager cm, int maxRepeatCount) {
		this.cm = cm;
		this.maxRepeatCount = maxRepeatCount;
	}

	/**
	 * Passed unchanged to the ExecuteMonitor that each Run call creates.
	 */
	int maxRepeatCount = 0;

	/**
	 * Interpretace bytecodu 
	 * 
	 * @param bytecode
	 *            byte code
	 * @param currentClass
	 *            Trida, ze ktere je run prozesovan 
	 * @param references
	 *            Objekty na halde 
	 * @param stack
	 *            Zasobnik prozesovane rutiny
	 * @param localVars
	 *            Lokální proměnné prozesovane rutiny
	 * @param process
	 *            Process, v ramci ktereho je beh rutiny vyvolán
	 * @throws Exception
	 */
	public void Run(byte[] bytecode, HardClass currentClass,
			References references, InterpreterStack stack, LocalVars localVars, san.core.Process process) throws Exception {
		// With a return stack pointer of 0, any return instruction resets the stack to its bottom
		// before it pushes the result.
		Run(bytecode, currentClass, references, stack, localVars, 0, process);

	}

	/**
	 *  Interpretace bytecodu 
	 * 
	 * @param bytecode
	 *            byte code
	 * @param currentClass
	 *            Trida, ze ktere je run prozesovan 
	 * @param references
	 *            Objekty na halde 
	 * @param stack
	 *            Zasobnik prozesovane rutiny
	 * @param localVars
	 *            Lokální promenne prozesovane rutiny
	 * @param returnStackPointer
	 *            Pracovni stack, ze ktereho neni povoleno vyhazovat
	 * @param process
	 *            Process, v ramci ktereho je beh rutiny vyvolán
	 * @throws Exception
	 */
	public void Run(byte[] bytecode, // byte code			
			HardClass currentClass, // current class
			References references, // References
			InterpreterStack stack, // stack
			LocalVars localVars,
			int returnStackPointer,
			san.core.Process process) throws Exception {

		// Only the return opcodes 0xAC to 0xB1 clear this flag. Otherwise the loop runs until
		// index passes the last byte, and whatever the code pushed stays on the stack.
		boolean execute = true;

		// Each call gets a fresh monitor, so its counts cover this bytecode array only.
		// totalRepeat runs once after the loop ends, whether the loop ended by a return or by
		// reaching the end of the array.
		ExecuteMonitor em = new ExecuteMonitor(bytecode, maxRepeatCount);

		// Every case leaves index on the last byte it consumed, because the loop's own increment
		// then moves on to the next opcode. Branches therefore store their target minus 1.
		for (int index = 0; index < bytecode.length && execute; index++) {
			if (index < 0) {
				System.out.println();
			}
			// Masking turns the signed byte into 0 to 255, so opcodes 0x80 and above match their
			// cases. An opcode with no case leaves the switch untouched and is skipped as a single
			// byte, with none of its operand bytes consumed.
			int x = (bytecode[index]) & 0xFF;
			switch (x) {
			case 0x01: { // aconst_null : null
				// Null is not pushed as a bare value. A SoftReference wrapping null is stored in
				// the table and its index is pushed, which is why ifnull and ifnonnull check
				// isNull() as well as a missing entry.
				stack.writeRef(references.putReference(new SoftReference(null)));
				break;
			}
			case 0x02: {// iconst_m1 : -1
				stack.write(-1);
				break;
			}
			case 0x03: {// iconst_0 : 0 : push(0)
				stack.write(0);
				break;
			}
			case 0x04: {// iconst_1 : 1 : push(1)
				stack.write(1);
				break;
			}
			case 0x05: {// iconst_2 : iconst_2 : push(2)
				stack.write(2);
				break;
			}
			case 0x06: {// : push(3)
				stack.write(3);
				break;
			}
			case 0x07: {// : push(4)
				stack.write(4);
				break;
			}
			case 0x08: {// : push(5)
				stack.write(5);
				break;
			}
			case 0x09: {// lconst_0 : lconst_0 : push(0)
				stack.write(0L);
				break;
			}
			case 0x0A: {// push(1)
				stack.write(1L);
				break;
			}
			case 0x0B: {// push(0.0f)
				stack.write(0.0f);
				break;
			}
			case 0x0C: {// push(1.0f)
				stack.write(1.0f);
				break;
			}
			case 0x0D: {// push(2.0f)
				stack.write(2.0f);
				break;
			}
			case 0x0E: {// push(0.0d)
				stack.write(0.0d);
				break;

			}
			case 0x0F: {// push(1.0d)
				stack.write(1.0d);
				break;
			}
			case 0x10: {// bi : bipush : value is the operand byte

				// The operand byte is sign-extended, so 0xFF pushes -1.
				stack.write((int) bytecode[++index]);
				break;
			}
			case 0x11: {// bi : sipush

				// The high byte keeps its sign and the low byte is masked, which gives a signed
				// 16-bit value. The bytes 0x01 0x2C push 300, and 0xFF 0x38 push -200.
				int high = bytecode[++index];
				high = high << 8;
				int sipushval = high | bytecode[++index] & 0xFF;
				stack.write(sipushval);

				break;
			}
			case 0x12: {// bi : ldc : a value from this class constant pool is
						// an operand

				int index_ldc = (bytecode[++index]) & 0xFF;

				// The constant pushes itself, so getConstant decides how many slots it takes, not
				// this code.
				currentClass.getConstant(index_ldc,        // ID constantního objektu
						stack,                             // current stack
						references                         // references
						);

				break;
			}
			case 0x13: {// bi : ldc_w : a value from this class constant pool
						// (wide) is an operand
				int high = (bytecode[++index] & 0xFF );
				high = high << 8;
				int ldcw_index = (short) (high | bytecode[++index] & 0xFF);

				currentClass.getConstant(ldcw_index, // ID constantního objektu
						stack,                       // current stack
						references                   // references
						);
				break;
			}
			case 0x14: {// bi : ldc2_w : a value (long or double) from this
						// class constant pool is an operand

				int high = (bytecode[++index] & 0xFF );
				high = high << 8;
				int ldcw2_index = (short) (high | bytecode[++index] & 0xFF);

				currentClass.getConstant(ldcw2_index, // ID constantního objektu
						stack,                       // current stack
						references                   // references
						);
				break;
			}
			case 0x15: { // bi : iload : a local integer variable is an operand

				stack.write(localVars.GetLocalInt(bytecode[++index]));
				break;

			}
			case 0x16: { // bi : lload : a local long variable is an operand
				stack.write(localVars.GetLocalLong(bytecode[++index]));
				break;
			}
			case 0x17: {// bi : fload : a local float variable is an operand

				stack.write(localVars.GetLocalFloat(bytecode[++index]));

				break;

			}
			case 0x18: {// bi : dload : a local double variable is an operand
				double ddval = localVars.GetLocalDouble(bytecode[++index]);
				stack.write(ddval);
				break;

			}
			case 0x19: { // bi : aload : a local object reference is an operand

				stack.writeRef(localVars.GetLocalReference(bytecode[++index]));
				break;

			}
			case 0x1A: {// iload_0 : value from local variable 0
				stack.write(localVars.GetLocalInt(0));
				break;

			}
			case 0x1B: {// iload_1 : value from local variable 1
				stack.write(localVars.GetLocalInt(1));
				break;

			}
			case 0x1C: {// iload_2 : iload_2

				stack.write(localVars.GetLocalInt(2));
				break;

			}
			case 0x1D: {// iload_3 : value from local variable 3
				stack.write(localVars.GetLocalInt(3));
				break;

			}
			case 0x1E: { // lload_0 : value from local variable 0

				stack.write(localVars.GetLocalLong(0));

				break;

			}
			case 0x1F: { // local long variable is an operand
				stack.write(localVars.GetLocalLong(1));

				break;

			}
			case 0x20: { // local long variable is an operand

				stack.write(localVars.GetLocalLong(2));

				break;

			}
			case 0x21: { // local long variable is an operand

				stack.write(localVars.GetLocalLong(3));

				break;

			}
			case 0x22: {// : local float variable is an operand
				stack.write(localVars.GetLocalFloat(0));
				break;

			}
			case 0x23: {// local float variable is an operand
				stack.write(localVars.GetLocalFloat(1));
				break;

			}
			case 0x24: {// local float variable is an operand
				stack.write(localVars.GetLocalFloat(2));
				break;

			}
			case 0x25: {// local float variable is an operand

				stack.write(localVars.GetLocalFloat(3));
				break;

			}
			case 0x26: {// local double variable is an operand
				double d0val = localVars.GetLocalDouble(0);
				stack.write(d0val);
				break;

			}
			case 0x27: {// local double variable is an operand
				double d1val = localVars.GetLocalDouble(1);
				stack.write(d1val);
				break;

			}
			case 0x28: {// local double variable is an operand
				double d2val = localVars.GetLocalDouble(2);
				stack.write(d2val);
				break;

			}
			case 0x29: {// dload_3 : local double variable is an operand
				double d3val = localVars.GetLocalDouble(3);
				stack.write(d3val);
				break;

			}
			case 0x2A: {// aload_0 : local object reference is an operand
				stack.writeRef(localVars.GetLocalReference(0));
				break;

			}
			case 0x2B: {// aload_1 : local object reference is an operand
				stack.writeRef(localVars.GetLocalReference(1));
				break;

			}
			case 0x2C: {// aload_2 : local object reference is an operand
				stack.writeRef(localVars.GetLocalReference(2));
				break;

			}
			case 0x2D: {// aload_3 : local object reference is an operand
				stack.writeRef(localVars.GetLocalReference(3));

				break;

			}
			case 0x2E: {// iaload : load int from array
				// The index is on top and the array reference lies below it, so the index has to
				// be popped first. If these two reads were swapped, the index would be resolved as
				// a table entry. Array.getVariable pushes the element according to the array's own
				// type.
				int ialoadIndex = stack.readInt();
				Reference ialoadRef = references.getReference(stack.readInt());

				((Array) ialoadRef).getVariable(currentClass, ialoadIndex,
						stack, references);

				break;
			}
			case 0x2F: {// laload : load long from array

				int laloadIndex = stack.readInt();
				Reference laloadRef = references.getReference(stack.readInt());
				((Array) laloadRef).getVariable(currentClass, laloadIndex,
						stack, references);

				break;

			}
			case 0x30: {// faload : load float from array
				int faloadIndex = stack.readInt();
				Reference faloadRef = references.getReference(stack.readInt());
				((Array) faloadRef).getVariable(currentClass, faloadIndex,
						stack, references);

				break;

			}
			case 0x31: {// daload : load double from array

				int daloadIndex = stack.readInt();
				Reference daloadRef = references.getReference(stack.readInt());
				((Array) daloadRef).getVariable(currentClass, daloadIndex,
						stack, references);

				break;

			}
			case 0x32: {// aaload : load reference from array

				int aaloadIndex = stack.readInt();
				Reference aaloadRef = references.getReference(stack.readInt());
				((Array) aaloadRef).getVariable(currentClass, aaloadIndex,
						stack, references);
				break;

			}
			case 0x33: {// : load byte or boolean from array

				int baloadIndex = stack.readInt();
				Reference baloadRef = references.getReference(stack.readInt());
				((Array) baloadRef).getVariable(currentClass, baloadIndex,
						stack, references);

				break;

			}
			case 0x34: { // caload : load char from array

				int caloadIndex = stack.readInt();
				Reference caloadRef = references.getReference(stack.readInt());
				((Array) caloadRef).getVariable(currentClass, caloadIndex,
						stack, references);
				break;

			}
			case 0x35: {// saload : load short from array
				int saloadIndex = stack.readInt();
				Reference saloadRef = references.getReference(stack.readInt());
				((Array) saloadRef).getVariable(currentClass, saloadIndex,
						stack, references);

				break;

			}
			case 0x36: {// bi : istore : store int into local variable
				index++;
				localVars.AddLocalInt(bytecode[index], stack.readInt());
				break;
			}
			case 0x37: {// bi : lstore : store long into local variable
				index++;
				localVars.AddLocalLong(bytecode[index], stack.readLong());
				break;
			}
			case 0x38: {// bi : fstore : store float into local variable
				index++;
				localVars.AddLocalFloat(bytecode[index], stack.readFloat());
				break;
			}
			case 0x39: {// bi : dstore : store double into local variable
				index++;
				localVars.AddLocalDouble(bytecode[index], stack.readDouble());
				break;
			}
			case 0x3A: {// : bi : astore : store reference into local variable
				index++;
				localVars.AddLocalReference(bytecode[index], stack.readRef());
				break;
			}
			case 0x3B: {// istore_0 : store int into local variable

				localVars.AddLocalInt(0, stack.readInt());
				break;
			}
			case 0x3C: {// istore_1 : store int into local variable

				localVars.AddLocalInt(1, stack.readInt());
				break;
			}
			case 0x3D: {

				localVars.AddLocalInt(2, stack.readInt());
				break;
			}
			case 0x3E: {
				localVars.AddLocalInt(3, stack.readInt());
				break;
			}
			case 0x3F: { // lstore_0
				localVars.AddLocalLong(0, stack.readLong());
				break;
			}
			case 0x40: { // lstore_1
				localVars.AddLocalLong(1, stack.readLong());
				break;
			}
			case 0x41: { // lstore_2
				localVars.AddLocalLong(2, stack.readLong());
				break;
			}
			case 0x42: { // lstore_3
				localVars.AddLocalLong(3, stack.readLong());
				break;
			}
			case 0x43: { // : fstore_0
				localVars.AddLocalFloat(0, stack.readFloat());
				break;

			}
			case 0x44: { // : fstore_1
				localVars.AddLocalFloat(1, stack.readFloat());
				break;

			}
			case 0x45: { // : fstore_2
				localVars.AddLocalFloat(2, stack.readFloat());
				break;

			}
			case 0x46: { // : fstore_3
				localVars.AddLocalFloat(3, stack.readFloat());
				break;

			}
			case 0x47: { // dstore_0
				localVars.AddLocalDouble(0, stack.readDouble());
				break;
			}
			case 0x48: { // dstore_1
				localVars.AddLocalDouble(1, stack.readDouble());
				break;
			}
			case 0x49: { // dstore_2
				localVars.AddLocalDouble(2, stack.readDouble());
				break;
			}
			case 0x4A: { // dstore_3
				localVars.AddLocalDouble(3, stack.readDouble());
				break;
			}
			case 0x4B: { // astore_0
				localVars.AddLocalReference(0, stack.readRef());
				break;
			}
			case 0x4C: { // astore_1
				localVars.AddLocalReference(1, stack.readRef());
				break;

			}
			case 0x4D: { // astore_2
				localVars.AddLocalReference(2, stack.readRef());
				break;

			}
			case 0x4E: { // astore_3
				localVars.AddLocalReference(3, stack.readRef());
				break;

			}
			case 0x4F: { // iastore : store int into array
				// Operands come off in the order value, index, array reference, which is the
				// reverse of the order they were pushed.
				int iastoreValue = stack.readInt();
				int iastoreIndex = stack.readInt();
				Reference iastoreRef = references.getReference(stack.readInt());

				((Array) iastoreRef).setVariable(currentClass, iastoreIndex,
						stack, references, iastoreValue);

				break;
			}
			case 0x50: { // lastore : store long into array
				long lastoreValue = stack.readLong();
				int lastoreIndex = stack.readInt();

				Reference lastoreRef = references.getReference(stack.readInt());
				((Array) lastoreRef).setVariable(currentClass, lastoreIndex,
						stack, references, lastoreValue);

				break;
			}
			case 0x51: { // : fastore : store float into array
				int fastoreValue = stack.readInt();
				int fastoreIndex = stack.readInt();
				Reference fastoreRef = references.getReference(stack.readInt());

				((Array) fastoreRef).setVariable(currentClass, fastoreIndex,
						stack, references, fastoreValue);

				break;

			}
			case 0x52: { // : dastore : store double into array
				long dastoreValue = stack.readLong();
				int dastoreIndex = stack.readInt();
				Reference dastoreRef = references.getReference(stack.readInt());

				((Array) dastoreRef).setVariable(currentClass, dastoreIndex,
						stack, references, dastoreValue);

				break;

			}
			case 0x53: { // : aastore : store reference into array
				int aastoreValue = stack.readInt();
				int aastoreIndex = stack.readInt();
				Reference aastoreRef = references.getReference(stack.readInt());

				((Array) aastoreRef).setVariable(currentClass, aastoreIndex,
						stack, references, aastoreValue);

				break;

			}
			case 0x54: { // : bastore : store byte into array
				int bastoreValue = stack.readByte();
				int bastoreIndex = stack.readInt();
				Reference bastoreRef = references.getReference(stack.readInt());
				((Array) bastoreRef).setVariable(currentClass, bastoreIndex,
						stack, references, bastoreValue);

				break;
			}
			case 0x55: { // : castore : store char into array
				int castoreValue = stack.readInt();
				int castoreIndex = stack.readInt();
				Reference castoreRef = references.getReference(stack.readInt());
				((Array) castoreRef).setVariable(currentClass, castoreIndex,
						stack, references, castoreValue);
				break;
			}
			case 0x56: { // : sastore : store short into array
				short sastoreValue = stack.readShort();
				int sastoreIndex = stack.readInt();
				Reference sastoreRef = references.getReference(stack.readInt());
				((Array) sastoreRef).setVariable(currentClass, sastoreIndex, stack,
						references, sastoreValue);
				break;
			}
			case 0x57: { // pop

				stack.readInt();

				break;

			}
			case 0x58: { // pop2

				stack.readInt();
				stack.readInt();

				break;

			}
			case 0x59: {// dup : duplicate the top operand stack value

				int dupvalue = stack.readInt();
				stack.write(dupvalue);
				stack.write(dupvalue);

				break;

			}
			case 0x5A: {// : dup_x1 : duplicate the top operand stack value and
						// insert two values down
				int dupvalue1 = stack.readInt();
				int dupvalue2 = stack.readInt();
				// A stack holding a, b with b on top becomes b, a, b.
				stack.write(dupvalue1);
				stack.write(dupvalue2);
				stack.write(dupvalue1);

				break;

			}
			case 0x5B: { // dup_x2

				int dupxvalue3 = stack.readInt();
				int dupxvalue2 = stack.readInt();
				int dupxvalue1 = stack.readInt();

				// the top value goes under the two below it
				stack.write(dupxvalue3);
				stack.write(dupxvalue1);
				stack.write(dupxvalue2);
				stack.write(dupxvalue3);

				break;

			}
			case 0x5C: { // dup2 : duplicate the top one or two operand stack
							// values

				long dup2value = stack.readLong();
				stack.write(dup2value);
				stack.write(dup2value);

				break;

			}
			case 0x5D: { // dup2_x1

				long dup2x1value12 = stack.readLong();
				int dup2x1value3 = stack.readInt();

				stack.write(dup2x1value12);
				stack.write(dup2x1value3);
				stack.write(dup2x1value12);

				break;

			}
			case 0x5E: { // dup2_x2

				long dup2x2value21 = stack.readLong();
				long dup2x2value43 = stack.readLong();

				stack.write(dup2x2value21);
				stack.write(dup2x2value43);
				stack.write(dup2x2value21);

				break;

			}
			case 0x5F: { // swap

				// The top value is read first, so a stack holding a, b becomes b, a.
				int swapval2 = stack.readInt();
				int swapval1 = stack.readInt();

				stack.write(swapval2);
				stack.write(swapval1);

				break;

			}
			case 0x60: { // iadd : add int

				// Operand order does not matter for this commutative operation, so both operands
				// are read inline.
				stack.write(stack.readInt() + stack.readInt());
				break;

			}
			case 0x61: { // ladd : add long

				stack.write(stack.readLong() + stack.readLong());
				break;
			}
			case 0x62: { // : fadd

				stack.write(stack.readFloat() + stack.readFloat());

				break;

			}
			case 0x63: { // : dadd
				stack.write(stack.readDouble() + stack.readDouble());
				break;

			}
			case 0x64: { // : isub
				// value2 is on top and must be popped first. Pushing 7 and then 3 yields 4.
				int val2 = stack.readInt();
				int val1 = stack.readInt();
				stack.write(val1 - val2);

				break;

			}
			case 0x65: { // : lsub

				long lsubvalue2 = stack.readLong();
				long lsubvalue1 = stack.readLong();

				stack.write(lsubvalue1 - lsubvalue2);
				break;
			}
			case 0x66: { // : fsub

				float fsubvalue2 = stack.readFloat();
				float fsubvalue1 = stack.readFloat();

				stack.write(fsubvalue1 - fsubvalue2);
				break;

			}
			case 0x67: { // : dsub

				double dsubvalue2 = stack.readDouble();
				double dsubvalue1 = stack.readDouble();

				stack.write(dsubvalue1 - dsubvalue2);

				break;

			}
			case 0x68: { // : imul

				stack.write(stack.readInt() * stack.readInt());
				break;

			}
			case 0x69: { // : lmul
				stack.write(stack.readLong() * stack.readLong());

				break;

			}
			case 0x6A: { // : fmul
				stack.write(stack.readFloat() * stack.readFloat());
				break;

			}
			case 0x6B: { // : dmul

				stack.write(stack.readDouble() * stack.readDouble());

				break;

			}
			case 0x6C: { // idiv

				// A zero divisor throws ArithmeticException out of Run. Integer.MIN_VALUE / -1
				// wraps back to Integer.MIN_VALUE.
				int idivvalue2 = stack.readInt();
				int idivvalue1 = stack.readInt();

				stack.write(idivvalue1 / idivvalue2);

				break;

			}
			case 0x6D: { // : ldiv

				// A zero divisor throws ArithmeticException here as well.
				long ldivvalue2 = stack.readLong();
				long ldivvalue1 = stack.readLong();

				stack.write(ldivvalue1 / ldivvalue2);

				break;

			}
			case 0x6E: { // fdiv

				// Float division by zero gives infinity or NaN and throws no exception.
				float fdivval2 = stack.readFloat();
				float fdivval1 = stack.readFloat();

				stack.write(fdivval1 / fdivval2);
				break;

			}
			case 0x6F: { // : ddiv

				double ddivval2 = stack.readDouble();
				double ddivval1 = stack.readDouble();

				stack.write(ddivval1 / ddivval2);
				break;

			}
			case 0x70: { // irem

				int iremvalue2 = stack.readInt();
				int iremvalue1 = stack.readInt();

				int irem = iremvalue1 % iremvalue2;

				stack.write(irem);

				break;

			}
			case 0x71: { // lrem

				long lremvalue2 = stack.readLong();
				long lremvalue1 = stack.readLong();

				stack.write(lremvalue1 % lremvalue2);

				break;

			}
			case 0x72: { // frem

				float fremval2 = stack.readFloat();
				float fremval1 = stack.readFloat();

				stack.write(fremval1 % fremval2);

				break;

			}
			case 0x73: { // drem

				double dremval2 = stack.readDouble();
				double dremval1 = stack.readDouble();

				stack.write(dremval1 % dremval2);

				break;

			}
			case 0x74: { // ineg : negate int

				// Negating Integer.MIN_VALUE wraps back to itself.
				stack.write((-1) * stack.readInt());

				break;

			}
			case 0x75: { // lneg : negate long

				stack.write((-1) * stack.readLong());

				break;

			}
			case 0x76: { // fneg

				stack.write((-1) * stack.readFloat());

				break;

			}
			case 0x77: { // dneg
				stack.write((-1) * stack.readDouble());

				break;

			}
			case 0x78: { // ishl : shift left int

				// The shift count is popped first. Java uses only its low 5 bits, so a count of 33
				// shifts by 1.
				int ishlvalue2 = stack.readInt();
				int ishlvalue1 = stack.readInt();

				stack.write(ishlvalue1 << ishlvalue2);
				break;

			}

			case 0x79: { // lshl : shift left long

				// The count comes from an int slot and is widened to long. Long shifts use its low
				// 6 bits, so a count of 65 shifts by 1.
				long lshlvalue2 = stack.readInt();
				long lshlvalue1 = stack.readLong();

				stack.write(lshlvalue1 << lshlvalue2);

				break;

			}
			case 0x7A: { // : ishr

				int ishrvalue2 = stack.readInt();
				int ishrvalue1 = stack.readInt();

				stack.write(ishrvalue1 >> ishrvalue2);

				break;

			}
			case 0x7B: { // lshr

				long lshrvalue2 = stack.readInt();
				long lshrvalue1 = stack.readLong();

				stack.write(lshrvalue1 >> lshrvalue2);
				break;

			}
			case 0x7C: { // : iushr

				int iushrvalue2 = stack.readInt();
				int iushrvalue1 = stack.readInt();

				stack.write(iushrvalue1 >>> iushrvalue2);

				break;

			}
			case 0x7D: { // lushr

				long lushrvalue2 = stack.readInt();
				long lushrvalue1 = stack.readLong();

				stack.write(lushrvalue1 >>> lushrvalue2);

				break;

			}
			case 0x7E: { // : iand

				int iandvalue2 = stack.readInt();
				int iandvalue1 = stack.readInt();

				stack.write(iandvalue1 & iandvalue2);

				break;

			}
			case 0x7F: {// land

				long landvalue2 = stack.readLong();
				long landvalue1 = stack.readLong();

				stack.write(landvalue1 & landvalue2);

				break;

			}
			case 0x80: { // : ior

				int iorvalue2 = stack.readInt();
				int iorvalue1 = stack.readInt();

				stack.write(iorvalue1 | iorvalue2);

				break;

			}

			case 0x81: { // : lor
				stack.write(stack.readLong() | stack.readLong());

				break;

			}
			case 0x82: { // : ixor
				stack.write(stack.readInt() ^ stack.readInt());

				break;

			}
			case 0x83: { // : lxor

				long lxorvalue2 = stack.readLong();
				long lxorvalue1 = stack.readLong();

				stack.write(lxorvalue1 ^ lxorvalue2);

				break;

			}
			case 0x84: { // : iinc

				index++;
				// The local index is read unsigned and the increment byte signed. Local 2 holding
				// 5 with the operand 0xFD ends up holding 2.
				int iincindex = (bytecode[index]) & 0xFF;

				int iinclocalvalue = localVars.GetLocalInt(iincindex);
				index++;

				localVars.AddLocalInt(iincindex, iinclocalvalue
						+ bytecode[index]);

				break;

			}
			case 0x85: { // i2l

				stack.write(Integer.valueOf(stack.readInt()).longValue());

				break;

			}
			case 0x86: { // : i2f
				stack.write(Integer.valueOf(stack.readInt()).floatValue());

				break;

			}
			case 0x87: { // i2d : Convert int to double

				stack.write(Integer.valueOf(stack.readInt()).doubleValue());

				break;

			}
			case 0x88: { // l2i : Convert long to int

				stack.write(Long.valueOf(stack.readLong()).intValue());

				break;

			}

			case 0x89: { // l2f : Convert long to float
				stack.write(Long.valueOf(stack.readLong()).floatValue());

				break;

			}
			case 0x8A: { // : l2d : Convert long to double
				stack.write(Long.valueOf(stack.readLong()).doubleValue());

				break;

			}

			case 0x8B: { // : f2i
				// Java narrowing gives 0 for NaN and clamps values out of range to
				// Integer.MIN_VALUE or Integer.MAX_VALUE.
				stack.write(Float.valueOf(stack.readFloat()).intValue());

				break;

			}
			case 0x8C: { // : f2l

				stack.write(Float.valueOf(stack.readFloat()).longValue());

				break;

			}
			case 0x8D: { // f2d : Convert float to double
				stack.write(Float.valueOf(stack.readFloat()).doubleValue());

				break;

			}

			case 0x8E: { // d2i : Convert double to int

				// Java narrowing gives 0 for NaN and clamps values out of range to the int limits.
				int intval = Double.valueOf(stack.readDouble()).intValue();
				stack.write(intval);

				break;

			}
			case 0x8F: { // : d2l : Convert double to long
				// The same narrowing rule applies, with the long limits.
				long longval = Double.valueOf(stack.readDouble()).longValue();
				stack.write(longval);

				break;

			}
			case 0x90: { // : d2f : Convert double to float
				float flval = Double.valueOf(stack.readDouble()).floatValue();
				stack.write(flval);

				break;

			}
			case 0x91: { // i2b : Convert int to byte
				// Only the low 8 bits are kept, sign-extended, so 200 becomes -56.
				stack.write(Integer.valueOf(stack.readInt()).byteValue());

				break;

			}
			case 0x92: { // i2c
				// zero-extended back to int
				stack.write((int) (char) stack.readInt());

				break;

			}
			case 0x93: { // i2s
				// Only the low 16 bits are kept, sign-extended, so 70000 becomes 4464.
				stack.write(Integer.valueOf(stack.readInt()).shortValue());

				break;

			}
			case 0x94: { // lcmp
				/*
				 * if value1 is greater than value2, the int value 1 is pushed
				 * onto the operand stack. if value1 is less than value2, the
				 * int value -1 is pushed onto the operand stack.
				 */
				long lcmpval2 = stack.readLong();
				long lcmpval1 = stack.readLong();

				if (lcmpval1 == lcmpval2) {
					stack.write(0);
				} else if (lcmpval1 > lcmpval2) {
					stack.write(1);
				} else if (lcmpval1 < lcmpval2) {
					stack.write(-1);
				}

				break;

			}
			case 0x95: { // : fcmpl
				/*
				 * if value1 is greater than value2, the int value 1 is pushed
				 * onto the operand stack. If value1 is less than value2, the
				 * int value -1 is pushed onto the operand stack.
				 */
				float fcmplval2 = stack.readFloat();
				float fcmplval1 = stack.readFloat();

				// A NaN operand on either side makes fcmpl push -1, so a following "greater than"
				// test fails on NaN.
				if (Double.isNaN(fcmplval1) || Double.isNaN(fcmplval2)) {

					stack.write(-1);
					break;
				}

				if (fcmplval1 == fcmplval2) {

					stack.write(0);

				} else if (fcmplval1 > fcmplval2) {

					stack.write(1);

				} else if (fcmplval1 < fcmplval2) {

					stack.write(-1);

				}

				break;

			}
			case 0x96: { // fcmpg
				// copy of 0x95 !!!
				float fcmpgval2 = stack.readFloat();
				float fcmpgval1 = stack.readFloat();

				// This is the only place fcmpg differs from fcmpl: a NaN operand pushes 1.
				if (Double.isNaN(fcmpgval1) || Double.isNaN(fcmpgval2)) {

					stack.write(1);
					break;
				}

				if (fcmpgval1 == fcmpgval2) {

					stack.write(0);

				} else if (fcmpgval1 > fcmpgval2) {

					stack.write(1);

				} else if (fcmpgval1 < fcmpgval2) {

					stack.write(-1);

				}

				break;

			}
			case 0x97: { // : dcmpl
				/*
				 * if value1 is greater than value2, the int value 1 is pushed
				 * onto the operand stack. If value1 is less than value2, the
				 * int value -1 is pushed onto the operand stack.
				 */

				double dcmplval2 = stack.readDouble();
				double dcmplval1 = stack.readDouble();

				// A NaN operand on either side pushes -1 for dcmpl.
				if (Double.isNaN(dcmplval1) || Double.isNaN(dcmplval2)) {

					stack.write(-1);
					break;
				}

				if (dcmplval1 == dcmplval2) {

					stack.write(0);

				} else if (dcmplval1 > dcmplval2) {

					stack.write(1);

				} else if (dcmplval1 < dcmplval2) {

					stack.write(-1);

				}

				break;

			}
			case 0x98: { // : dcmpg

				double dcmpgval2 = stack.readDouble();
				double dcmpgval1 = stack.readDouble();

				// A NaN operand pushes 1 for dcmpg, which is the only difference from dcmpl.
				if (Double.isNaN(dcmpgval1) || Double.isNaN(dcmpgval2)) {

					stack.write(1);
					break;
				}

				if (dcmpgval1 == dcmpgval2) {

					stack.write(0);

				} else if (dcmpgval1 > dcmpgval2) {

					stack.write(1);

				} else if (dcmpgval1 < dcmpgval2) {

					stack.write(-1);

				}

				break;

			}
			case 0x99: { // ifeq

				// Branch offsets count from the opcode's own position, so that position is saved
				// before the operand bytes are read.
				int ifx_eqindex = index;
				index++;
				// Shifting the signed high byte and masking the low byte yields a signed 16-bit
				// offset, so backward jumps work. The bytes 0xFF 0xF6 give -10.
				int high = (bytecode[index] << 8);
				index++;
				int if_eqindex = high | bytecode[index] & 0xFF;

				int if_eqvalue = stack.readInt();

				if (if_eqvalue == 0) {

					// The -1 makes up for the loop increment. An ifeq at 10 with offset 7 sets
					// index to 16, and the next opcode is read at 17. When the branch is not
					// taken, index stays on the last operand byte and execution continues with the
					// following instruction.
					int index_delta = ifx_eqindex + if_eqindex - 1;

					index = index_delta;

				}

				break;

			}
			case 0x9a: { // : ifne

				int ifx_neindex = index;

				index++;

				int high = (bytecode[index] << 8);

				index++;

				int if_neindex = high | bytecode[index] & 0xFF;

				int if_nevalue = stack.readInt();

				if (if_nevalue != 0) {

					int index_delta = ifx_neindex + if_neindex - 1;
					index = index_delta;

				}

				break;

			}
			case 0x9b: { // : iflt

				int ifx_ltindex = index;
				index++;
				int high = (bytecode[index] << 8);
				index++;
				int if_ltindex = high | bytecode[index] & 0xFF;
				int if_ltvalue = stack.readInt();
				if (if_ltvalue < 0) {
					int index_delta = ifx_ltindex + if_ltindex - 1;
					index = index_delta;
				}
				break;
			}
			case 0x9c: { // : ifge
				int ifx_geindex = index;
				index++;
				int high = (bytecode[index] << 8);
				index++;
				int if_geindex = high | bytecode[index] & 0xFF;

				int if_gevalue = stack.readInt();

				if (if_gevalue >= 0) {
					int index_delta = ifx_geindex + if_geindex - 1;
					index = index_delta;

				}
				break;

			}
			case 0x9d: { // : ifgt
				int ifx_gtindex = index;
				index++;
				int high = (bytecode[index] << 8);
				index++;
				int if_gtindex = high | bytecode[index] & 0xFF;

				int if_gtvalue = stack.readInt();
				if (if_gtvalue > 0) {
					int index_delta = ifx_gtindex + if_gtindex - 1;
					index = index_delta;
				}

				break;

			}

			case 0x9e: { // : ifle : 0
				int ifx_leindex = index;
				index++;
				int high = (bytecode[index] << 8);
				index++;
				int if_leindex = high | bytecode[index] & 0xFF;

				int if_levalue = stack.readInt();
				if (if_levalue <= 0) {
					int index_delta = ifx_leindex + if_leindex - 1;
					index = index_delta;

				}

				break;

			}

			case 0x9f: { // : if_icmpeq

				int ifx_icmpeqindex = index;
				index++;
				int high = (bytecode[index] << 8);
				index++;
				int if_icmpeqindex = high | bytecode[index] & 0xFF;

				// value2 is on top and is popped first, so the test compares value1 against
				// value2.
				int if_icmpeq2 = stack.readInt();
				int if_icmpeq1 = stack.readInt();
				if (if_icmpeq1 == if_icmpeq2) {

					int index_delta = ifx_icmpeqindex + if_icmpeqindex - 1;
					index = index_delta;
				}

				break;

			}

			case 0xa0: { // : if_icmpne : operand
				int ifx_icmpneindex = index;
				index++;
				int high = (bytecode[index] << 8);
				index++;
				int if_icmpneindex = high | bytecode[index] & 0xFF;

				int if_icmpne2 = stack.readInt();
				int if_icmpne1 = stack.readInt();

				if (if_icmpne1 != if_icmpne2) {

					int index_delta = ifx_icmpneindex + if_icmpneindex - 1;
					index = index_delta;

				}

				break;

			}
			case 0xa1: { // : if_icmplt : operand
				int ifx_icmpltindex = index;

				index++;

				int high = ((short) bytecode[index] << 8);

				index++;

				int if_icmpltindex = high | bytecode[index] & 0xFF;

				int if_icmplt2 = stack.readInt();

				int if_icmplt1 = stack.readInt();
				if (if_icmplt1 < if_icmplt2) {
					int index_delta = ifx_icmpltindex + if_icmpltindex - 1;
					index = index_delta;
				}

				break;

			}
			case 0xa2: { // if_icmpgeindex : : value is an operand

				int ifx_icmpgeindex = index;
				index++;
				int high = (bytecode[index] << 8);
				index++;
				int if_icmpgeindex = high | bytecode[index] & 0xFF;
				int if_icmpge2 = stack.readInt();

				int if_icmpge1 = stack.readInt();
				if (if_icmpge1 >= if_icmpge2) {
					int index_delta = ifx_icmpgeindex + if_icmpgeindex - 1;
					index = index_delta;
				}
				if (index < 0) {
					System.out.println();
				}
				break;

			}
			case 0xa3: { // : if_icmpgtindex

				int ifx_icmpgtindex = index;
				index++;
				int high = (bytecode[index] << 8);
				index++;
				int if_icmpgtindex = high | bytecode[index] & 0xFF;

				int if_icmpgt2 = stack.readInt();

				int if_icmpgt1 = stack.readInt();

				if (if_icmpgt1 > if_icmpgt2) {

					int index_delta = ifx_icmpgtindex + if_icmpgtindex - 1;
					index = index_delta;

				}

				break;

			}
			case 0xa4: { // : if_icmpleindex : value is an operand

				int ifx_icmpleindex = index;
				index++;
				int high = (bytecode[index] << 8);
				index++;
				int if_icmpleindex = high | bytecode[index] & 0xFF;
				int if_icmple2 = stack.readInt();
				int if_icmple1 = stack.readInt();
				if (if_icmple1 <= if_icmple2) {

					int index_delta = ifx_icmpleindex + if_icmpleindex - 1;
					index = index_delta;
				}

				break;

			}
			case 0xa5: { // : if_acmpeqindex
				int ifx_acmindex = index;
				index++;
				int high = bytecode[index] << 8;
				index++;
				int if_acmindex = high | bytecode[index] & 0xFF;

				stack.readInt();
				stack.readInt();
				break;

			}
			case 0xA6: { // if_acmpneindex

				int ifx_acmneindex = index;
				index++;
				int high = bytecode[index] << 8;
				index++;
				int if_acmneindex = high | bytecode[index] & 0xFF;

				stack.readInt();
				stack.readInt();
				break;

			}
			case 0xA7: {// gotoindex

				int gotoindex = index;
				index++;
				// The high byte is masked here and the (short) cast restores the sign. The result
				// is the same signed offset the conditional branches use.
				int high = (bytecode[index] & 0xFF) << 8;
				index++;

				int gotoval = (short) (high | bytecode[index] & 0xFF);
				int index_goto = gotoindex + gotoval;
				index = index_goto - 1;

				break;

			}
			case 0xA8: { // jsrindex : return value and the opcode of the next
							// instruction
				int jsrindex = index;
				index++;
				int high = bytecode[index] << 8;
				index++;
				int jsraddr = (short) (high | bytecode[index]);
				int nextIndex = index;
				stack.write(nextIndex);
				int index_jsr = jsrindex + jsraddr;
				index = index_jsr - 1;
				break;

			}
			case 0xAA: { // tableswitch

				// The default offset and all entry offsets count from this saved opcode position.
				int tableSwitchGotoIndex = index;
				// This skips 0 to 3 padding bytes so the next read starts at a multiple of 4. With
				// the opcode at 5, index is left on 7 and the default offset is read from 8.
				for (int i = 0; i <= 3; i++) {
					if ((index + i + 1) % 4 == 0) {
						index = index + i;
						break;
					}
				}
				index++;
				int d1 = bytecode[index] << 24;
				index++;
				int d2 = d1 | ((bytecode[index] & 0xFF) << 16);
				index++;
				int d3 = d2 | ((bytecode[index] & 0xFF) << 8);
				index++;
				int tableSwitchdefOffset = d3 | (bytecode[index] & 0xFF);

				index++;
				int l1 = bytecode[index] << 24;
				index++;
				int l2 = l1 | ((bytecode[index] & 0xFF) << 16);
				index++;
				int l3 = l2 | ((bytecode[index] & 0xFF) << 8);
				index++;
				int tableSwitchLow = l3 | (bytecode[index] & 0xFF);

				index++;
				int h1 = bytecode[index] << 24;
				index++;
				int h2 = h1 | ((bytecode[index] & 0xFF) << 16);
				index++;
				int h3 = h2 | ((bytecode[index] & 0xFF) << 8);
				index++;
				int tableSwitchHigh = h3 | (bytecode[index] & 0xFF);

				int tableSwitchVal = stack.readInt();
				if (tableSwitchVal >= tableSwitchLow
						&& tableSwitchVal <= tableSwitchHigh) {

					// Each table entry is 4 bytes. With low at 10 and a value of 12, two entries
					// are skipped to land on the third.
					index = index + 4 * (tableSwitchVal - tableSwitchLow);
					index++;

					int o1 = bytecode[index] << 24;
					index++;
					int o2 = o1 | ((bytecode[index] & 0xFF) << 16);
					index++;
					int o3 = o2 | ((bytecode[index] & 0xFF) << 8);
					index++;
					int tableSwitchOffset = o3 | (bytecode[index] & 0xFF);

					int index_tableSwitch = tableSwitchGotoIndex
							+ tableSwitchOffset;
					index = index_tableSwitch - 1;
				} else {
					index = tableSwitchGotoIndex + tableSwitchdefOffset - 1;
				}
				break;
			}

			case 0xAB: { // : lookupswitch

				int gotoIndex = index;

				for (int i = 0; i <= 3; i++) {

					if ((index + i + 1) % 4 == 0) {

						index = index + i;
						break;

					}
				}
				index++;
				int d1 = bytecode[index] << 24;
				index++;
				int d2 = d1 | ((bytecode[index] & 0xFF) << 16);
				index++;
				int d3 = d2 | ((bytecode[index] & 0xFF) << 8);
				index++;
				int defOffset = d3 | (bytecode[index] & 0xFF);

				index++;
				int n1 = bytecode[index] << 24;
				index++;
				int n2 = n1 | ((bytecode[index] & 0xFF) << 16);
				index++;
				int n3 = n2 | ((bytecode[index] & 0xFF) << 8);
				index++;
				int numPairs = n3 | (bytecode[index] & 0xFF);

				// Pairs are scanned in order, and the first key that matches wins.
				boolean matched = false;
				int match = stack.readInt();

				for (int i = 0; i < numPairs; i++) {
					index++;

					int p1 = bytecode[index] << 24;
					index++;
					int p2 = p1 | ((bytecode[index] & 0xFF) << 16);
					index++;
					int p3 = p2 | ((bytecode[index] & 0xFF) << 8);
					index++;
					int currentCase = p3 | (bytecode[index] & 0xFF);

					if (match == currentCase) {
						index++;
						int m1 = bytecode[index] << 24;
						index++;
						int m2 = m1 | ((bytecode[index] & 0xFF) << 16);
						index++;
						int m3 = m2 | ((bytecode[index] & 0xFF) << 8);
						index++;
						int offset = m3 | (bytecode[index] & 0xFF);
						index = gotoIndex + offset - 1;
						matched = true;
						break;
					} else {
						// When the key does not match, the pair's four offset bytes are skipped to
						// reach the next key.
						index = index + 4;
					}
				}

				if (!matched) {
					index = gotoIndex + defOffset - 1;
				}
				if (index < 0) {
					System.out.println();
				}
				break;

			}
			case 0xAC: { // : ireturn : with a value

				int iretvalue = stack.readInt();
				if (log.isTraceEnabled())
					log.trace("Metoda vraci int : " + iretvalue);
				// The return value is popped before the reset so it survives. The reset drops
				// anything the method left above the caller's mark, and the result is then pushed
				// at that mark.
				stack.setStackPointer(returnStackPointer);
				stack.write(iretvalue);
				// This ends the loop after the current instruction.
				execute = false;
				break;

			}
			case 0xAD: { // : lreturn : a value

				long lretvalue = stack.readLong();
				if (log.isTraceEnabled())
					log.trace("Metoda vraci long: " + lretvalue);
				stack.setStackPointer(returnStackPointer);
				stack.write(lretvalue);
				execute = false;
				break;

			}
			case 0xAE: { // : freturn : value

				float fretvalue = stack.readFloat();
				if (log.isTraceEnabled())
					log.trace("Metoda vraci float: " + fretvalue);
				stack.setStackPointer(returnStackPointer);
				stack.write(fretvalue);
				execute = false;
				break;

			}

			case 0xAF: { // : dreturn : a value

				double dretvalue = stack.readDouble();
				if (log.isTraceEnabled())
					log.trace("Metoda vraci double: " + dretvalue);

				stack.setStackPointer(returnStackPointer);
				stack.write(dretvalue);
				execute = false;
				break;

			}
			case 0xB0: { // : areturn :to a reference from a method

				// What is returned is the table index of the object, not the object itself.
				int aretvalue = stack.readInt();
				stack.setStackPointer(returnStackPointer);
				stack.write(aretvalue);
				execute = false;
				break;
			}
			case 0xB1: { // : return : in void
				// There is no value to return, so the stack is only reset to the caller's mark.
				stack.setStackPointer(returnStackPointer);
				if (log.isTraceEnabled())
					log.trace("Return from void method.");
				execute = false;
				break;

			}
			case 0xB2: { // : getstatic

				// The field index is two unsigned bytes, high byte first. The class manager reads
				// the field and pushes its value.
				int high = (bytecode[++index] & 0xFF) << 8;
				int getstaticindex = high | (bytecode[++index] & 0xFF);
				cm.getStaticVariable(currentClass, getstaticindex, stack,
						references);
				break;

			}
			case 0xB3: { // : putstatic
				int high = (bytecode[++index] & 0xFF) << 8;
				int putstaticIndex = high | (bytecode[++index] & 0xFF);
				cm.setStaticVariable(currentClass, putstaticIndex, stack,
						references);

				break;
			}
			case 0xB4: { // : getfield

				int high = (bytecode[++index] & 0xFF) << 8;
				int getfieldindex = high | bytecode[++index] & 0xFF;
				// The object reference comes off the stack only after the index bytes are decoded,
				// and the Reference pushes the field value.
				Reference getFieldRef = references
						.getReference(stack.readInt());
				getFieldRef.getVariable(currentClass, getfieldindex, stack,
						references);

				break;

			}
			case 0xB5: { // : putfield : value is constant pool index

				int high = (bytecode[++index] & 0xFF) << 8;
				int putFieldIndex = high | bytecode[++index] & 0xFF;
				int putfieldVarLen = currentClass
						.getVariableLength(putFieldIndex);

				long putfieldValue;
				// The field width decides how much is popped. A length above 4, such as 8, pops a
				// long, and anything else pops an int. The value sits above the object reference,
				// so it comes off first.
				if (putfieldVarLen > 4) {
					putfieldValue = stack.readLong();
				} else {
					putfieldValue = stack.readInt();
				}

				Reference putfieldRef = references
						.getReference(stack.readInt());
				putfieldRef.setVariable(currentClass, putFieldIndex, stack,
						references, putfieldValue);

				break;

			}
			case 0xB6: { // : invokevirtual

				int high = (bytecode[++index] & 0xFF) << 8;

				int virtualMethodIndex = high | bytecode[++index] & 0xFF;
				// Two flags tell the call kinds apart. invokestatic passes true,false,
				// invokespecial passes false,false, and invokevirtual and invokeinterface pass
				// false,true. The arguments stay on the shared stack for runMethod.
				currentClass.runMethod(virtualMethodIndex, references, stack,
						localVars, false, true, process);

				break;

			}
			case 0xB7: { // : invokespecial : index is constant pool index

				int high = (bytecode[++index] & 0xFF) << 8;
				int specialMethodIndex = high | bytecode[++index] & 0xFF;
				currentClass.runMethod(specialMethodIndex, references, stack,
						localVars, false, false, process);
				break;

			}
			case 0xB8: { // : invokestatic
				if (index == 0x18) {
					System.out.println();
				}
				int high = (bytecode[++index] & 0xFF) << 8; // indexbyte1
				int staticMethodIndex = high | bytecode[++index] & 0xFF; // indexbyte2
				currentClass.runMethod(staticMethodIndex, references, stack,
						localVars, true, false, process);
				break;

			}
			case 0xB9: { // : invokeinterface : index is constant pool index , 1
							// validation , 2 0

				int high = (bytecode[++index] & 0xFF) << 8;
				int interfaceMethodIndex = high | bytecode[++index] & 0xFF;
				// The count byte and the zero byte are skipped, so runMethod receives only the
				// method index.
				index++;
				index++;
				currentClass.runMethod(interfaceMethodIndex, references, stack,
						localVars, false, true, process);
				break;

			}
			case 0xBB: { // : new : index is constant index

				int high = (bytecode[++index] & 0xFF) << 8;
				int indexnew = high | (bytecode[++index] & 0xFF);
				// The new object goes into the table and its index is pushed, like every other
				// reference.
				Reference ref = cm.createReference(currentClass
						.getClassType(indexnew));
				int newIndex = references.putReference(ref);
				stack.writeRef(newIndex);
				break;

			}

			case 0xBC: { // : newarray : atype operand

				// The array type code is passed through with a dimension count of 1, and the stack
				// goes along to createArray.
				int newArrayAType = bytecode[++index];
				int newarrayRefToStack = references.putReference(cm
						.createArray(currentClass, stack, newArrayAType, 1));
				stack.write(newarrayRefToStack);
				break;

			}
			case 0xBD: { // : anewarray : indexbyte1, indexbyte2 operands

				int high = (bytecode[++index] & 0xFF) << 8;
				int anewarrayIndex = high | bytecode[++index] & 0xFF;
				Reference anewArray = cm.createReferenceArray(currentClass,
						stack, anewarrayIndex, 1);
				stack.write(references.putReference(anewArray));
				break;

			}

			case 0xBE: { // : arraylength

				Reference arrayLengthRef = references.getReference(stack
						.readInt());
				int arrayLength = ((Array) arrayLengthRef).getLength();
				stack.write(arrayLength);
				break;

			}
			case 0xbf: { // : athrow : throws an error or exception reference

				int throwref = stack.readRef();
				// The stack is emptied down to the exception reference alone, and the exception
				// leaves Run, as a failing instruction's does: this interpreter runs no handlers.
				stack.clearStack();
				stack.writeRef(throwref);
				throw new Exception("Interpreted code threw " + references.getReference(throwref));

			}
			case 0xc0: { // : checkcastindex : indexbyte2.

				int high = (bytecode[++index] & 0xFF) << 8;
				int chkcastindex = high | (bytecode[++index] & 0xFF);
				Reference chkCastRef = references.getReference(stack.readInt());
				if (chkCastRef != null)
					chkCastRef.checkCast(currentClass, chkcastindex);
				stack.write(references.putReference(chkCastRef));

				break;

			}

			case 0xc1: { // : instanceof : otherwise

				int high = (bytecode[++index] & 0xFF) << 8;
				int instanceofIndex = high | (bytecode[++index] & 0xFF);
				Reference instanceofRef = references
						.getReference(stack.readRef());
				// The result is pushed as an int, 1 or 0.
				if (instanceofRef.isInstanceOf(currentClass, instanceofIndex)) {
					stack.write(1);
				} else {
					stack.write(0);
				}
				break;

			}
			case 0xc2: { // : monitorenter

				// The reference is popped so the stack stays balanced.
				stack.readRef();
				break;

			}
			case 0xc3: { // : monitorexit
				stack.readRef();
				break;

			}
			case 0xc5: { // : multianewarray : indexbyte1, indexbyte2, dimensions
							// operands

				int high = (bytecode[++index] & 0xFF) << 8;
				int multiArrayIndex = high | (bytecode[++index] & 0xFF);
				int multiArrayDim = bytecode[++index] & 0xFF;
				Reference multiArrayRef = cm.createReferenceArray(currentClass,
						stack, multiArrayIndex, multiArrayDim);
				stack.write(references.putReference(multiArrayRef));
				break;

			}

			case 0xc6: { // : ifnullindex : value must be a reference or null.

				int ifx_inindex = index;
				index++;
				int high = bytecode[index] << 8;

				index++;
				int if_inindex = (high | bytecode[index] & 0xFF);
				int if_invalue = stack.readRef();

				Reference if_iniRef = references.getReference(if_invalue);
				// A missing table entry and a wrapped null both count as null and take the branch.
				// A live reference falls through.
				if (if_iniRef != null && !if_iniRef.isNull()) {
					break;
				} else {
					int index_delta = ifx_inindex + if_inindex - 1;
					index = index_delta;
				}

				break;

			}

			case 0xc7: { // : ifnonnullindex

				int ifx_nnindex = index;

				index++;
				int high = bytecode[index] << 8;
				index++;
				int if_nnindex = (high | bytecode[index] & 0xFF);
				int if_nnvalue = stack.readRef();

				Reference toTest = references.getReference(if_nnvalue);
				// Only a reference that is present and not null takes the branch.
				if (toTest != null && !toTest.isNull()) {
					int index_delta = ifx_nnindex + if_nnindex - 1;
					index = index_delta;
				}
				break;

			}
			case 0xc8: { // : goto_w
				// The offset is relative to the opcode, as for goto.
				int gotowindex = index;
				int w1 = bytecode[++index] << 24;
				int w2 = w1 | (bytecode[++index] & 0xFF) << 16;
				int w3 = w2 | (bytecode[++index] & 0xFF) << 8;
				int gotowval = w3 | (bytecode[++index] & 0xFF);
				index = gotowindex + gotowval - 1;
				break;

			}
			// jsrwindex
			case 0xc9: { // : jsr_w
				int jsrwindex = index;
				index++;
				int w1 = bytecode[index] << 24;
				index++;
				int w2 = w1 | (bytecode[index] & 0xFF) << 16;
				index++;
				int w3 = w2 | (bytecode[index] & 0xFF) << 8;
				index++;
				int jsrwaddr = w3 | (bytecode[index] & 0xFF);
				int nextIndex = index;
				stack.write(nextIndex);
				int index_jsr = jsrwindex + jsrwaddr;
				index = index_jsr - 1;
				break;

			}

			}
		}

		em.totalRepeat();
	}

}
