package san.interpreter.sanint.classLoading;

import com.sun.org.apache.bcel.internal.classfile.ConstantClass;
import com.sun.org.apache.bcel.internal.classfile.ConstantFieldref;
import com.sun.org.apache.bcel.internal.classfile.ConstantNameAndType;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;

import san.RendezVous.IRendezvousServer;
import san.RendezVous.RendezvousServerRef;
import san.interpreter.sanint.interpreter.InterpreterStack;
import san.interpreter.sanint.interpreter.References;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
* Class representing a reference in interpreter to an object created by java server.
* It is counterpart to  class HardReference.
 */
public class SoftReference extends Reference{
	
	/**
	 * Null together with reference means this stands for a Java null; see isNull.
	 */
	SoftClass thisClass;
	
	Object reference;

	
	/**
	 * Creates a reference whose object does not exist yet. runMethod fills in reference later by
	 * calling a constructor.
	 */
	public SoftReference(SoftClass cl){
		this.thisClass=cl;
	}
	
	/**
	 * Wraps an existing object. A null object leaves both fields null, so isNull reports true.
	 */
	public SoftReference(Object reference, ClassManager manager){
		this.reference=reference;
		
		if (reference!=null)
			this.thisClass = new SoftClass(reference.getClass(), manager);
	}	
	
	public Object getReference(){
		return reference;
	}

	public boolean checkCast(Class cl, int index){
		return false;
	}
	
	/**
	 * Reads the field named by the Fieldref constant at index from the wrapped object and pushes
	 * it. The first character of the field's type descriptor picks how the value is written to the
	 * stack.
	 */
	public void getVariable(HardClass currentClass,
			int index, InterpreterStack stack, References refs)
			throws Exception {
		ConstantFieldref fieldRef = (ConstantFieldref)currentClass.cl.getConstantPool().getConstant(index);
		String className = fieldRef.getClass(currentClass.cl.getConstantPool());
		ConstantNameAndType nameAndType = (ConstantNameAndType)currentClass.cl.getConstantPool().getConstant(fieldRef.getNameAndTypeIndex());
		String name = nameAndType.getName(currentClass.cl.getConstantPool());
		String type = nameAndType.getSignature(currentClass.cl.getConstantPool());
		
		java.lang.Class cl = java.lang.Class.forName(className);
		
		// getDeclaredField finds only fields declared by that exact class, so an inherited field is
		// looked up in the superclasses; NoSuchFieldException comes from the last of them.
		Field field = null;
		for (java.lang.Class declaring = cl; field == null; declaring = declaring.getSuperclass()) {
			try {
				field = declaring.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				if (declaring.getSuperclass() == null) throw e;
			}
		}
		// A private field throws IllegalAccessException here.
		makeAccessible(field, field.getModifiers());
		
		switch(type.charAt(0)){
		case 'B':
			stack.write(field.getByte(this.reference));
			break;
		case 'C':
			stack.write(field.getChar(this.reference));
			break;
		case 'D':
			stack.write(field.getDouble(this.reference));
			break;
		case 'F':
			stack.write(field.getFloat(this.reference));
			break;
		case 'I':
			stack.write(field.getInt(this.reference));
			break;
		case 'J':
			stack.write(field.getLong(this.reference));
			break;
		// An object field is converted to an interpreter reference, and the stack gets its index
		// in refs rather than the object.
		case 'L':
			ReferenceConverter conv = new ReferenceConverter();
			Reference ref = conv.toHardReference(field.get(this.reference), this.thisClass.getClassManager());
			int newReferenceIndex = refs.putReference(ref);
			stack.write(newReferenceIndex);
			break;
		case 'S':
			stack.write(field.getShort(this.reference));
			break;
		// Booleans are pushed as the int 1 or 0.
		case 'Z':
			if (field.getBoolean(this.reference))
				stack.write(1);
			else
				stack.write(0);
			break;
		// A primitive array is wrapped in a SimpleArray, and its index in refs is pushed.
		case '[':{
			Object array = field.get(this.reference);
			
			if (type.charAt(1)=='L')
				throw new NotImplementedException();
			else{
				SimpleArray arr = new SimpleArray(array);
				stack.write(refs.putReference(arr));
			}
			
			break;
		}
		default:
			throw new Exception("SoftReference.createParameters - not supported parameter type.");	
		}
	}

	public void setVariable(HardClass currentClass,
			int index, InterpreterStack stack, References refs, long value)
			throws Exception {
		throw new NotImplementedException();
	}

	public void getVariable(String name, int length,
			InterpreterStack stack, References refs) throws Exception {
		throw new NotImplementedException();
	}

	public void setVariable(String name, int length,
			InterpreterStack stack, References refs, long value)
			throws Exception {
		throw new NotImplementedException();
	}

	/**
	 * -creates parameters
	 * -invokes method
	 * -setups return value
	 * - instance can be null only if methodInfo represents constructor
	 * @param methodInfo structure that represent metod that will be invoked
	 * @param references all references known to current thread stack
	 * @param stack current stack
	 */
	public void runMethod(MethodInfo methodInfo, 
			References references, InterpreterStack stack, ClassManager manager) throws Exception{	
		
		// Both fields null means this reference is a Java null.
		if ((this.reference==null) && (this.thisClass==null))
			throw new NullPointerException();
		
			
		// For each parameter, inputParams holds the interpreter reference it came from, or null
		// for primitives. updateParameters uses it to copy changes back.
		ArrayList inputParams = new ArrayList(); 
		java.lang.Class[] paramsClasses = thisClass.translateDescriptor(methodInfo);
		
		Object[] params = createParameters(methodInfo.cachedDescriptor, stack, references, paramsClasses, inputParams, manager);
		
		// createParameters has already popped the arguments. This pops the 4-byte slot of the
		// target reference, which lies below them.
		stack.setStackPointer(stack.stackPointer()-4); //parameter reference
		
		// A known class with no object means a creation is pending. The new instance becomes this
		// reference, nothing is pushed, and parameters are not copied back.
		if (this.reference==null){ //method represents constructor
			Constructor constructor = this.thisClass.getConstructor(methodInfo);
			makeAccessible(constructor, constructor.getModifiers());
			this.reference = constructor.newInstance(params);		
			
			return;
		}else{
			Method method = this.thisClass.getMethod(methodInfo);
			makeAccessible(method, method.getModifiers());		
			Object ret=method.invoke(this.reference, params);
			// The return value is pushed first, then object arguments are copied back into their
			// interpreter references.
			saveReturnValue(ret, stack, references,methodInfo.cachedDescriptor, manager);	
			updateParameters(params, paramsClasses, inputParams, references, false);		
		}
	}	
	
	/**
	 * Invokes a static method of a java server class and stores its return value into stack.
	 */
	public static void runStaticMethod(SoftClass cl, MethodInfo methodInfo, 
			References references, InterpreterStack stack, ClassManager manager) throws Exception{
		
		// Unlike runMethod, a static call has no target reference slot to pop.
		ArrayList inputParams = new ArrayList();		
		Method method = cl.getMethod(methodInfo);		
		makeAccessible(method, method.getModifiers());
		
		Object[] params = SoftReference.createParameters(methodInfo.cachedDescriptor, stack, references, method.getParameterTypes(), inputParams, manager);		
		Object ret=method.invoke(null, params);	
		saveReturnValue(ret, stack, references, methodInfo.cachedDescriptor, manager);
		// As in runMethod, arguments the method may have changed, such as arrays it fills, are
		// copied back.
		updateParameters(params, method.getParameterTypes(), inputParams, references, true);
	}
	
	
	/**
	 * creates java parameters from interpreter variables and stores links to
	 * interpreter variables into inputParams
	 * @param descriptor
	 * @param stack
	 * @param references
	 * @param types
	 * @return
	 * @throws Exception
	 */
	protected static Object[] createParameters(String descriptor, 
			InterpreterStack stack, 
			References references, java.lang.Class[] types,
			ArrayList inputParams, 
			ClassManager manager) throws Exception{

		ArrayList<Object> params = new ArrayList<Object>();
		
		// Arguments are popped last to first because the last one is on top of the stack, and
		// add(0, ...) restores declaration order. For (int, long), the long is read and inserted
		// first, then the int goes in front of it.
		for(int i=types.length-1;i>=0;i--){					
			if (types[i].isPrimitive()){
				// A boolean is read as one byte, and any nonzero byte means true. A char is read
				// as a short and cast.
				if (types[i].equals(int.class))
					params.add(0, Integer.valueOf(stack.readInt()));
				else if (types[i].equals(float.class))
					params.add(0, Float.valueOf(stack.readFloat()));
				else if (types[i].equals(double.class))
					params.add(0, Double.valueOf(stack.readDouble()));
				else if (types[i].equals(long.class))
					params.add(0, Long.valueOf(stack.readLong()));
				else if (types[i].equals(boolean.class))
					params.add(0, Boolean.valueOf(stack.readByte()!=0));
				else if (types[i].equals(byte.class))
					params.add(0, Byte.valueOf(stack.readByte()));
				else if (types[i].equals(char.class))
					params.add(0, Character.valueOf((char)stack.readShort()));
				else if (types[i].equals(short.class))
					params.add(0, Short.valueOf(stack.readShort()));
				else
					throw new Exception("unknown primitive type");	
				
				// A null entry keeps inputParams index-aligned with params.
				inputParams.add(0,null);
			}else{ //nonprimitive data
				// The array contents are converted into a new Java object, and the interpreter
				// array is kept for copying back.
				if (types[i].isArray()){
					Reference arrayRef = references.getReference( stack.readRef() );	
					
					// A null array is passed as null.
					if (arrayRef.isNull()){
						params.add(0, null);
						inputParams.add(0, arrayRef);
						continue;
					}
					
					Array array = (Array)arrayRef;
					
					ReferenceConverter convArr = new ReferenceConverter();
					params.add(0, convArr.toJavaObject(array, null)); //create new java object
					inputParams.add(0,array);
				}else{ //class instance
					Reference r = references.getReference( stack.readInt());
				
					ReferenceConverter convRef = new ReferenceConverter(manager);
					Object obj = convRef.toJavaObject(r, null);
					
					// Server objects are passed wrapped together with their interpreter reference.
					// updateParameters unwraps them again.
					if (obj instanceof IRendezvousServer){
						obj = new RendezvousServerRef((IRendezvousServer)obj,r);						
					}
					
					params.add(0, obj);
					inputParams.add(0,r);
				}
			}
		}		
		
		return params.toArray();
	}
	
	
	/**
	 * transforms java return value into interpreter value and stores it into stack
	 * @param ret
	 * @param stack
	 */
	protected static void saveReturnValue(Object ret, InterpreterStack stack, References references, 
			String descriptor, ClassManager manager){
		// The return type is the part after the last ')': "(IJ)J" gives "J". A 'V' matches no
		// case, so nothing is pushed.
		String returnValueStr = descriptor.substring(descriptor.lastIndexOf(')')+1);	
		
		switch(returnValueStr.charAt(0)){
		case 'B':
			stack.write(((Byte)ret).byteValue());
			break;
		case 'C':
			stack.write(((Character)ret).charValue());
			break;
		case 'D':
			stack.write(((Double)ret).doubleValue());
			break;
		case 'F':
			stack.write(((Float)ret).floatValue());
			break;
		case 'I':
			stack.write(((Integer)ret).intValue());
			break;
		case 'J':
			stack.write(((Long)ret).longValue());
			break;
		case 'L':
			// If conversion to a hard reference fails, the object is kept as a SoftReference so a
			// reference index is still pushed.
			try{
				ReferenceConverter conv = new ReferenceConverter();
				stack.write(references.putReference(conv.toHardReference(ret, manager)));			
			}catch(Exception ex){
				ex.printStackTrace();
				stack.write(references.putReference(new SoftReference(ret, manager)));
			}
			break;
		case 'S':
			stack.write(((Short)ret).shortValue());
			break;
		case 'Z':
			if (((Boolean)ret).booleanValue())
				stack.write(1);
			else
				stack.write(0);
			break;
		
		case '[':
			if (returnValueStr.charAt(1)=='L'){ //reference type
				try{
					stack.write(references.putReference(new ReferenceArray(ret, manager)));					
				}catch(Exception ex){
					// As for an object, the array is then pushed wrapped as a host reference.
					ex.printStackTrace();
					stack.write(references.putReference(new SoftReference(ret, manager)));
				}
			}else{
				stack.write(references.putReference(new SimpleArray(ret)));
			}
			break;
		}
	}	
	
	/**
	 * After method from java server was invoked method updates interpreter parameters.
	 * Objects in args may have been changed by the invoked method, so their values
	 * are copied back into the interpreter references stored in inputParams:
	 * - primitive data type - value is already saved
	 * - object data type - values from java object are copied into the reference
	 * @param args parameters for java server
	 * @param types java parameter types
	 * @param inputParams references to interpreter parameters
	 * @throws Exception
	 */
	private static void updateParameters(Object[] args, 
			java.lang.Class[] types, ArrayList inputParams, References refs, 
			boolean isStatic) throws Exception{
		// Primitive arguments need nothing copied back. Null interpreter references are skipped.
		for(int i=0;i<args.length;i++){		
			if (!types[i].isPrimitive()){
				Reference ref = (Reference)inputParams.get(i);	
				
				if (!ref.isNull()){
					Object obj = args[i];
					
					if (obj instanceof RendezvousServerRef)
						obj = ((RendezvousServerRef)obj).getServerTask();
					
					ref.fromObject( null, obj );
				}
			}
		}
	}

	public boolean isNull(){
		return (this.reference==null)&&(this.thisClass==null);
	}

	/**
	 * Public, protected and package-private members are made accessible; interpreted JDK classes
	 * call package-private methods of host objects of their package. A private member throws.
	 */
	static void makeAccessible(AccessibleObject member, int modifiers) throws IllegalAccessException{
		if (Modifier.isPrivate(modifiers))
			throw new IllegalAccessException("Member is not accessible: " + member);
		member.setAccessible(true);
	}
	
	/**
	 * A Java server object has no separate super part, so this reference serves as its own.
	 */
	public Reference getSuperReference() throws Exception{
		return this;
	}

	public Class getClassInfo() {
		return this.thisClass;
	}

	
	/**
	 * reference is replaced with new object newData
	 * @param convertedObjects hash table of existing objects created by deserialization
	 * @param newData new object to set in place of reference
	 */
	public void fromObject(HashMap<Long, Object> convertedObjects, 
			Object newData) throws Exception{
		// The replacement is accepted only when newData's runtime class has exactly the same name,
		// so subclasses are rejected. A null newData throws on getClass.
		if (this.thisClass.getName().equals( newData.getClass().getName() )){
			this.reference = newData;
			return;
		}else{
			throw new Exception("Types does not match");
		}
	}

	/**
	 * 
	 * @param currentClass class that executes instruction checkcast or instanceof
	 * @param classIndex index of constant that represents class name that we check agains
	 */
	public boolean isInstanceOf(HardClass currentClass, int classIndex) throws Exception{	
		// The class name is taken from the caller's constant pool, and the check is delegated to
		// canBeCasted, in its dotted form.
		ConstantClass clConst = (ConstantClass)currentClass.getConstants().getConstant(classIndex);	
		String className = clConst.getBytes(currentClass.getConstants());
		
		return thisClass.canBeCasted(className.replace('/', '.'));		
		
	}	
}
