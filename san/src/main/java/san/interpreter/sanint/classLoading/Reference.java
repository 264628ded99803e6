/*
 * Abstract base for interpreter-side pointers to instances, implemented for ordinary objects and
 * arrays. A subclass provides field access two ways. One uses the caller's class and field index,
 * the other a name and a length, with -4 marking a reference in HardReference. It also provides
 * the superclass part, copying values back from a host object, and an instance check against a
 * class constant. The base itself keeps only a lock flag and an instance id.
 */
package san.interpreter.sanint.classLoading;

import java.util.HashMap;

import san.interpreter.sanint.interpreter.InterpreterStack;
import san.interpreter.sanint.interpreter.References;

/**
 * Zapouzdruje chovani ukazatelu na instance
 */
public abstract class Reference {

    /**
     * Priznak zamcene instance
     */
    boolean locked = false;

    /**
     * Zamkne instanci (viz locked)
     */
    public void lock() {
        // The flag is written inside a block synchronized on the instance.
        synchronized (this) {
            locked = true;
        }
    }

    /**
     * Odemkne instanci (viz locked)
     */
    public void unlock() {
        synchronized (this) {
            locked = false;
        }
    }

    /**
     * Interni ID instance
     */
    long instanceId = 0;

    /**
     * The id is the key under which converted host objects are stored and looked up by fromObject.
     */
    public long getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(long newId) {
        instanceId = newId;
    }

    public abstract void setVariable(HardClass currentClass, int index, InterpreterStack stack, References refs, long value) throws Exception;

    public abstract void getVariable(String name, int length, InterpreterStack stack, References refs) throws Exception;

    public abstract void getVariable(HardClass currentClass, int index, InterpreterStack stack, References refs) throws Exception;

    public abstract void setVariable(String name, int length, InterpreterStack stack, References refs, long value) throws Exception;

    public abstract boolean checkCast(Class cl, int index);

    public abstract Reference getSuperReference() throws Exception;

    public abstract boolean isNull();

    public abstract Class getClassInfo();

    public abstract void fromObject(HashMap<Long, Object> convertedObjects, Object newData) throws Exception;

    public abstract boolean isInstanceOf(HardClass currentClass, int classIndex) throws Exception;

}
