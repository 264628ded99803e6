/*
 * Runs a method whose body is not interpreted by calling the method of the same name on the host
 * JVM class through reflection. Arguments are read from the callee's local slots according to the
 * descriptor. They are boxed, or turned into host objects by ReferenceConverter, which records
 * each converted object in the shared convertedObject map by instance id. After the call, object
 * arguments and the receiver are copied back into their interpreter instances with fromObject. The
 * stack is then reset, and any result is pushed by the descriptor's return type.
 */
package san.interpreter.sanint.classLoading;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import san.interpreter.sanint.interpreter.InterpreterStack;
import san.interpreter.sanint.interpreter.LocalVars;
import san.interpreter.sanint.interpreter.References;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * Pomocna samostatna trida pro provadeni nativnich funkci pomoci java Reflection
 * TODO: vyresit nativni metody v soft trise, toString atd. soft tridy
 */
public class NativeMethodSupport {
    private static final transient Logger log = Logger.getLogger(NativeMethodSupport.class);
    public final static int MAX_LOCALS = 256*2;

    /**
     * The map persists across calls on this object. fromObject removes each entry it consumes.
     */
    HashMap<Long, Object> convertedObject = new HashMap<Long, Object>();

    /**
     * hledani metody a jeji vykonani (pomoci reflections)
     * @param method informace o metode
     * @param stack interpreter stack
     * @param references soubor referenci
     * @param localVars lokalni promenne
     * @param returnStackPointer navratovy ukazatel zasobniku
     * @param manager spravce trid
     * @throws java.lang.Exception hledana metoda neexistuje
     */
    public void runNativeMethod(MethodInfo method, InterpreterStack stack, References references, LocalVars localVars, int returnStackPointer, ClassManager manager) throws Exception {
        if(log.isTraceEnabled())  log.trace(
                "Pokus o spusteni nativni funkce " + 
                method.getClassInfo().getName() + "::" + 
                method.getName() + " - " + method.getDescriptor());
        Object[] args = convertParameters(localVars, method.getDescriptor(), references,method.isStatic());
        java.lang.Class[] types = getParameterTypes(method.getDescriptor(),args.length);
        // With no parameters, both arrays become null, so getDeclaredMethod and invoke take their
        // no-argument forms.
        if(types.length == 0) {
            args = null;
            types = null;
        }
        // The declaring class must be loadable by the host JVM under its dotted name.
        java.lang.Class cl = java.lang.Class.forName(method.getClassInfo().getName().replace('/','.'));        
        Method meth = null;
        meth = cl.getDeclaredMethod(method.getName(),types);
        meth.setAccessible(true);
        Object thisObject = null;
        // An instance method keeps the receiver handle in local slot 0; it is converted through
        // the same map as the arguments.
        if(!method.isStatic()) {
            ReferenceConverter conv = new ReferenceConverter();
            thisObject = conv.toJavaObject(references.getReference(localVars.GetLocalReference(0)),convertedObject);
        }
        Object ret = meth.invoke(thisObject, args);
        if(args != null) updateParameters(args, types, localVars, references, method.isStatic(),convertedObject);
        // The receiver's changes go back into its interpreter instance the same way.
        if(thisObject != null) references.getReference(localVars.GetLocalReference(0)).fromObject(convertedObject, thisObject);
        // Resetting the stack pointer drops the call's operands before the result is written.
        stack.setStackPointer(returnStackPointer);
        java.lang.String descriptor = method.getDescriptor();
        // The substring starts at ')', so charAt(1) is the return type; for "(II)J" it is 'J'. A
        // 'V' matches no case, so nothing is pushed.
        java.lang.String retType = descriptor.substring(descriptor.lastIndexOf(')'));
        switch(retType.charAt(1)) {
            case 'B': stack.write(((Byte) ret).byteValue()); break;
            case 'C': stack.write(((Character) ret).charValue()); break;
            case 'D': stack.write(((Double) ret).doubleValue()); break;
            case 'F': stack.write(((Float) ret).floatValue()); break;
            case 'I': stack.write(((Integer) ret).intValue()); break;
            case 'J': stack.write(((Long) ret).longValue()); break;
            // A returned object is wrapped into an interpreter reference and registered, and its
            // handle is what goes on the stack.
            case 'L': ReferenceConverter conv = new ReferenceConverter();
                Reference ref = conv.toHardReference(ret,manager);
                int newIndex = references.putReference(ref);
                stack.write(newIndex);
                break;
            case 'S': stack.write(((Short) ret).shortValue()); break;
            case 'Z': if(((Boolean) ret).booleanValue()) stack.write(1);
                      else stack.write(0);
                      break;
            case '[': throw new NotImplementedException();
        }
    }

    /**
     * Builds the host argument list by walking the descriptor from just past '('.
     */
    public Object[] convertParameters(LocalVars localVars, String descriptor, References refs, boolean staticMethod) throws Exception{
        int index = 1;
        // Local slots start at 1 for instance methods because slot 0 holds the receiver.
        int localIndex = 1;
        // metoda bez objektu:
        if(staticMethod) localIndex = 0;
        ArrayList<Object> ret = new ArrayList<Object>();
        while(descriptor.charAt(index) != ')') {
            switch(descriptor.charAt(index)) {
                case 'B':
                    ret.add(new java.lang.Byte((byte)localVars.GetLocalInt(localIndex)));
                    break;
                case 'C':
                    ret.add(new java.lang.Character((char)localVars.GetLocalInt(localIndex)));
                    break;
                case 'D':
                    ret.add(new java.lang.Double(localVars.GetLocalDouble(localIndex)));
                    localIndex ++;
                    break;
                case 'F':
                    ret.add(new java.lang.Float(localVars.GetLocalFloat(localIndex)));
                    break;
                case 'I':
                    ret.add(new java.lang.Integer(localVars.GetLocalInt(localIndex)));
                    break;
                case 'J':
                    ret.add(new java.lang.Long(localVars.GetLocalLong(localIndex)));
                    localIndex ++;
                    break;
                case 'L':
                    ReferenceConverter conv = new ReferenceConverter();
                    Object obj = conv.toJavaObject(refs.getReference(localVars.GetLocalReference(localIndex)),convertedObject);
                    ret.add(obj);
                    while(descriptor.charAt(index) != ';') index++;
                    break;
                case 'S':
                    ret.add(new java.lang.Short((short)localVars.GetLocalInt(localIndex)));
                    break;
                case 'Z':
                    int i = localVars.GetLocalInt(localIndex);
                    if(i == 0) ret.add(Boolean.FALSE);
                    else ret.add(Boolean.TRUE);
                    break;
                case '[':
                    throw new NotImplementedException();
            }
            index++;
            localIndex ++;
        }
        return ret.toArray();
    }

    /**
     * length is the argument count, which matches the number of type characters walked here.
     */
    public java.lang.Class[] getParameterTypes(java.lang.String descriptor, int length) throws Exception {
        java.lang.Class[] ret = new java.lang.Class[length];
        int index = 1;
        int retIndex = 0;
        while(descriptor.charAt(index) != ')') {
            switch(descriptor.charAt(index)) {
                case 'B':
                    ret[retIndex++] = byte.class;
                    break;
                case 'C':
                    ret[retIndex++] = char.class;
                    break;
                case 'D':
                    ret[retIndex++] = double.class;
                    break;
                case 'F':
                    ret[retIndex++] = float.class;
                    break;
                case 'I':
                    ret[retIndex++] = int.class;
                    break;
                case 'J':
                    ret[retIndex ++] = long.class;
                    break;
                case 'L':
                    int classNameEnd = index;
                    while(descriptor.charAt(classNameEnd) != ';') classNameEnd ++;
                    java.lang.String className = descriptor.substring(index + 1,classNameEnd);
                    ret[retIndex ++] = java.lang.Class.forName(className.replace('/', '.'));
                    index = classNameEnd;
                    break;
                case 'S':
                    ret[retIndex++] = short.class;
                    break;
                case 'Z':
                    ret[retIndex++] = boolean.class;
                    break;
                case '[':
                    throw new NotImplementedException();
            }
            index++;
        }
        return ret;
    }

    /**
     * Only non-primitive arguments are written back. Null handles and null references are skipped.
     * A long or double argument takes two local slots.
     */
    private void updateParameters(Object[] args, java.lang.Class[] types, LocalVars localVars, References refs, boolean isStatic,HashMap<Long,Object> convertedObject) throws Exception {
        // Slots are counted exactly as in convertParameters, so each argument meets the local that
        // supplied it.
        int slot = isStatic?0:1;
        for(int i = 0; i < args.length; i++) {
            if(!types[i].isPrimitive()) {
                Reference ref = refs.getReference(localVars.GetLocalReference(slot));
                Object obj = args[i];
                if(ref != null && !ref.isNull())  ref.fromObject(convertedObject,obj);
            }
            slot += (types[i] == long.class || types[i] == double.class) ? 2 : 1;
        }        
    }
}
