/*
 * An array of interpreter references with a host component type, used to hand arrays across to
 * host code. Elements are read and written by index, with values travelling as handles in the
 * References table. Name-based field access always throws. toArray converts each element into a
 * host array, and fromObject rebuilds the elements from a host array.
 */
package san.interpreter.sanint.classLoading;

import java.util.HashMap;

import san.interpreter.sanint.interpreter.InterpreterStack;
import san.interpreter.sanint.interpreter.References;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * Trida soucasne slouzi jen k predani neinterpretovanych promennych danych typu,
 * kod nize neumoznuje vytvorit pole pod interpreterem (getVariable a setVariable
 * podle jmena jen vyhazuji vyjimku)
 */
public class ReferenceArray extends Array {
    ClassManager manager;
    /**
     * Typ prvku v poli
     */
    java.lang.Class type;
    /** 
     * Data
     */
    Reference[] data;

    public ReferenceArray(int numElements, java.lang.Class type, ClassManager manager) {
        this.manager = manager;
        this.type = type;
        this.data = new Reference[numElements];
    }

    /**
     * The manager must be set first because fromObject passes it to every element it creates.
     */
    public ReferenceArray(Object oldArr,ClassManager manager) throws Exception {
        this.manager = manager;
        fromObject(null,oldArr);
    }

    public int getLength() {
        // Returns -1 while no element array exists.
        if(data == null) return -1;
        return data.length;
    }

    public boolean checkCast(Class cl, int index) {
        //TODO: implementovat ReferenceArray.checkCast
        return false;
    }

    /**
     * The element at the given index is registered in refs, and its handle is pushed.
     */
    public void getVariable(HardClass currentClass, int index, InterpreterStack stack, References refs) {
        stack.write(refs.putReference(data[index]));
    }

    /**
     * value carries a handle into refs, and the instance it names becomes the element.
     */
    public void setVariable(HardClass currentClass, int index, InterpreterStack stack, References refs, long value) throws Exception {
        data[index] = refs.getReference((int)value);
    }

    protected void setVariable(int index, Reference value) {
        this.data[index] = value;
    }

    public void getVariable(String name, int length, InterpreterStack stack, References refs) throws Exception {
        throw new Exception("This method shoud be never invoked - something went wrong...");
    }
    

    public void setVariable(String name, int length, InterpreterStack stack, References refs, long value) throws Exception {
        throw new Exception("This method shoud be never invoked - something went wrong...");
    }

    public Object toArray(HashMap<Long,Object> convertedObjects) throws Exception {
        ReferenceConverter conv = new ReferenceConverter();
        // The host array is created with the stored component type, so three elements of type
        // String give a String[3].
        Object ret = java.lang.reflect.Array.newInstance(type, data.length);
        for(int i = 0; i < data.length; i++) {
            java.lang.reflect.Array.set(ret, i, conv.toJavaObject(data[i],convertedObjects));
        }
        return ret;
    }

    public void fromObject(HashMap<Long,Object> convertedObjects, Object newData) throws Exception {
        // newData must be a host array. Each element gets a new SoftReference, and
        // convertedObjects is not used.
        this.type = newData.getClass().getComponentType();
        this.data = new Reference[java.lang.reflect.Array.getLength(newData)];
        for(int i = 0; i < data.length; i++) {
            data[i] = new SoftReference(java.lang.reflect.Array.get(newData, i), manager);
        }
    }

    public Reference getSuperReference() throws Exception {
        throw new NotImplementedException();
    }

    public Class getClassInfo() {
        throw new NotImplementedException();
    }

    @Override
    public boolean isInstanceOf(HardClass currentClass, int classIndex) throws Exception {
        throw new Exception();
    }
}
