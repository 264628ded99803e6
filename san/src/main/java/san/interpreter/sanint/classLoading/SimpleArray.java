/*
 * Holds a one-dimensional array of primitive elements as raw bytes in a ByteBuffer. Element index
 * sits at byte offset index*size, where size is the element width for the type code aCode. An
 * array is created either zeroed from a count and a type code, or as a copy of an existing Java
 * primitive array. The interpreter reads and writes elements through the index-based getVariable
 * and setVariable, which move values between the buffer and the interpreter stack by width alone.
 * toArray rebuilds a Java array from the buffer, fromObject copies a same-length Java array back
 * in, and members meant for object arrays or class data throw.
 */
package san.interpreter.sanint.classLoading;

import java.nio.ByteBuffer;
import java.util.HashMap;

import org.apache.log4j.Logger;

import san.interpreter.sanint.interpreter.InterpreterStack;
import san.interpreter.sanint.interpreter.References;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * Jedno rozmerne pole jednoduchych datovych typu.
 */
public class SimpleArray extends Array {
    private final static transient Logger log = Logger.getLogger(SimpleArray.class);

    // Kody poli
    // TODO Nejak vymislet, jak nastavovat pro ruzne platformy ...
    public final int ACODE_BOOLEAN = 4;
    /**
     * Although these are instance fields, they are final and initialized with constants, so they
     * are constant expressions that can serve as the switch case labels below. No two codes share
     * a value, and none is 0, the value an array left without a code holds.
     */
    public final int ACODE_CHAR = 5;
    public final int ACODE_FLOAT = 6;
    public final int ACODE_DOUBLE = 7;
    public final int ACODE_BYTE = 8;
    public final int ACODE_SHORT = 9;
    public final int ACODE_INT = 10;
    public final int ACODE_LONG = 11;

    /**
     * Bytes per element: 1 for byte and boolean, 2 for char and short, 4 for int and float, 8 for
     * long and double. getVariable and setVariable dispatch on this alone.
     */
    private int size;
    /**
     * Created by ByteBuffer.allocate, so it is big-endian and has an accessible backing array; it
     * is null when built from null or from an unsupported array type.
     */
    ByteBuffer data;
    /**
     * Element count, not byte count.
     */
    private int length;
    /**
     * One of the ACODE values, or 0 when the object-taking constructor did not recognize its
     * input; in that case toArray and fromObject throw.
     */
    private int aCode;

    /**
     * Vytvori nove jednoduche pole zadane delky
     * @param count delka pole
     */
    public SimpleArray(int count, int aCode) throws Exception {
        // For example, count 3 with ACODE_INT gives size 4 and a zero-filled 12-byte buffer. An
        // unknown code throws before the buffer is allocated, and a negative count makes allocate
        // throw.
        this.aCode = aCode;
        switch (aCode) {
            case ACODE_BYTE:
            case ACODE_BOOLEAN:
                size = 1;
                break;
            case ACODE_CHAR:
            case ACODE_SHORT:
                size = 2;
                break;
            case ACODE_FLOAT:
            case ACODE_INT:
                size = 4;
                break;
            case ACODE_DOUBLE:
            case ACODE_LONG:
                size = 8;
                break;
            default:
                throw new Exception("Error: SimpleArray - invalid array type");
        }
        length = count;
        data = ByteBuffer.allocate(count*size);
    }

    /**
     * Vytvori nove jednoduche pole zadanych dat.
     * @param newArr Data, ktera se maji dat do pole ulozit
     */
    public SimpleArray(Object newArr) {
        // A null input leaves data null and length 0, so getLength reports -1.
        if (newArr == null) {
            data = null;
            return;
        }
        // getLength throws for a non-array. Arrays are then matched by exact class, so an Object[]
        // or Integer[] reaches the final branch, which only logs and leaves data null.
        length = java.lang.reflect.Array.getLength(newArr);
        if (newArr.getClass().equals((new int[0]).getClass())) {
            aCode = ACODE_INT;
            size = 4;
            data = ByteBuffer.allocate(length*size);
            for (int i = 0; i < length; i++) {
                data.putInt(i*size, java.lang.reflect.Array.getInt(newArr, i));
            }
        } else if (newArr.getClass().equals((new byte[0]).getClass())) {
            aCode = ACODE_BYTE;
            size = 1;
            data = ByteBuffer.allocate(length);
            for (int i = 0; i < length; i++) {
                data.put(i, java.lang.reflect.Array.getByte(newArr, i));
            }
        } else if (newArr.getClass().equals((new float[0]).getClass())) {
            aCode = ACODE_FLOAT;
            size = 4;
            data = ByteBuffer.allocate(length*size);
            for (int i = 0; i < length; i++) {
                data.putFloat(i*size, java.lang.reflect.Array.getFloat(newArr, i));
            }
        } else if (newArr.getClass().equals((new double[0]).getClass())) {
            aCode = ACODE_DOUBLE;
            size = 8;
            data = ByteBuffer.allocate(length*size);
            for (int i = 0; i < length; i++) {
                data.putDouble(i*size, java.lang.reflect.Array.getDouble(newArr, i));
            }
        } else if (newArr.getClass().equals((new long[0]).getClass())) {
            aCode = ACODE_LONG;
            size = 8;
            data = ByteBuffer.allocate(length*size);
            for (int i = 0; i < length; i++) {
                data.putLong(i*size, java.lang.reflect.Array.getLong(newArr, i));
            }
        } else if (newArr.getClass().equals((new short[0]).getClass())) {
            aCode = ACODE_SHORT;
            size = 2;
            data = ByteBuffer.allocate(length*size);
            for (int i = 0; i < length; i++) {
                data.putShort(i*size, java.lang.reflect.Array.getShort(newArr, i));
            }
        } else if (newArr.getClass().equals((new char[0]).getClass())) {
            aCode = ACODE_CHAR;
            size = 2;
            data = ByteBuffer.allocate(length*size);
            for (int i = 0; i < length; i++) {
                data.putChar(i*size, java.lang.reflect.Array.getChar(newArr, i));
            }
        } else if (newArr.getClass().equals((new boolean[0]).getClass())) {
            aCode = ACODE_BOOLEAN;
            size = 1;
            data = ByteBuffer.allocate(length*size);
            for (int i = 0; i < length; i++) {
                if (java.lang.reflect.Array.getBoolean(newArr, i)) {
                    data.put(i*size, (byte) 1);
                } else {
                    data.put(i*size, (byte) 0);
                }
            }
        } else {
            if (log.isDebugEnabled()) log.debug("Array type not supported yet");
        }
    }

    /**
     * Simple array nikdy neni objektem, proto vraci false.
     */
    @Override
    public boolean checkCast(Class cl, int index) {
        return false;
    }

    /**
     * Zapise hodnotu zadane polozky na zasobnik.
     */
    @Override
    public void getVariable(HardClass currentClass, int index, InterpreterStack stack, References refs) throws Exception {
        // The element index becomes a byte offset, e.g. index 2 in an int array is offset 8. An
        // index outside the array makes the buffer throw, either from position or from the read
        // itself.
        int i = index*size;
        data.position(i);
        // Dispatch is on width, not type. Float and double elements are pushed as their raw int
        // and long bits, and char elements are read through getShort and zero-extended.
        switch (size) {
            case 1:
                stack.write(data.get(i));
                return;
            case 2:
                // A char of value 65535 is read as short -1 and pushed as 65535, whereas a short
                // -1 stays -1.
                stack.write(aCode == ACODE_CHAR ? data.getShort(i) & 0xFFFF : data.getShort(i));
                return;
            case 4:
                stack.write(data.getInt(i));
                return;
            case 8:
                stack.write(data.getLong(i));
                return;
            default:
                throw new Exception("Error: getVariable - invalid array type size");
        }
    }

    /**
     * Nastavi hodnotu, at uz jde o instrukce iadd, ddiv, iconst atd...
     */
    @Override
    public void setVariable(HardClass currentClass, int index, InterpreterStack stack, References refs, long value) throws Exception {
        // value is truncated to the element width, e.g. 300 stored in a byte array becomes 44.
        // Float and double elements take value as raw bits, matching how getVariable pushes them.
        // A boolean element keeps whatever low byte is given, and toArray later treats any nonzero
        // byte as true.
        int i = index*size;
        data.position(i);
        switch (size) {
            case 1:
                data.put(i, (byte)value);
                return;
            case 2:
                data.putShort(i, (short)value);
                return;
            case 4:
                data.putInt(i, (int)value);
                return;

            case 8:
                data.putLong(i, value);
                return;
            default:
                throw new Exception("Error: getVariable - invalid array type size");
        }
    }

    /**
     * Tato metoda se nikdy neuplatni, jde jenom o pretizeni metody, ktera pracuje pouze s poli objektu.
     */
    @Override
    public void getVariable(String name, int length, InterpreterStack stack, References refs) throws Exception {
        // Named access belongs to object arrays; any call here throws.
        throw new Exception("This method shoud be never invoked - something went wrong...");
    }

    /**
     * Tato metoda se nikdy neuplatni, jde jenom o pretizeni metody, ktera pracuje pouze s poli objektu.
     */
    @Override
    public void setVariable(String name, int length, InterpreterStack stack, References refs, long value) throws Exception {
        throw new Exception("This method shoud be never invoked - something went wrong...");
    }

    /**
     * Vrati pole v reprezentaci Javy.
     */
    @Override
    public Object toArray(HashMap<Long, Object> convertedObjects) throws Exception {
        switch (aCode) {
            case ACODE_BYTE:
                // The backing array itself is returned, not a copy, so later writes through either
                // side are visible to the other. Every other type is copied into a new Java array.
                return data.array();
            case ACODE_BOOLEAN:
                boolean [] ret = (boolean[]) java.lang.reflect.Array.newInstance(boolean.class, length);
                for (int i = 0; i < length; i++) {
                    if (data.get(i) == 0) {
                        java.lang.reflect.Array.setBoolean(ret, i, false);
                    } else {
                        java.lang.reflect.Array.setBoolean(ret, i, true);
                    }
                }
                return ret;
            case ACODE_CHAR:
                char [] charRet = new char[length];
                for (int i = 0; i < length; i++) {
                    // Chars are read with getChar at the same offsets where setVariable writes
                    // shorts, so both views agree bit for bit.
                    charRet[i] = data.getChar(i*size);
                }
                return charRet;
            case ACODE_FLOAT:
                float [] floatRet = new float[length];
                for (int i = 0; i < length; i++) {
                    // Floats and doubles are decoded from the stored bits, so a value written by
                    // setVariable as raw bits comes back as the matching float.
                    floatRet[i] = data.getFloat(i*size);
                }
                return floatRet;
            case ACODE_DOUBLE:
                double [] doubleRet = new double[length];
                for (int i = 0; i < length; i++) {
                    doubleRet[i] = data.getDouble(i*size);
                }
                return doubleRet;
            case ACODE_SHORT:
                short [] shortRet = new short[length];
                for (int i = 0; i < length; i++) {
                    shortRet[i] = data.getShort(i*size);
                }
                return shortRet;
            case ACODE_INT:
                int [] intRet = new int[length];
                for (int i = 0; i < length; i++) {
                    intRet[i] = data.getInt(i*size);
                }
                return intRet;
            case ACODE_LONG:
                long [] longRet = new long[length];
                for (int i = 0; i < length; i++) {
                    longRet[i] = data.getLong(i*size);
                }
                return longRet;
            default:
                throw new Exception("Error: SimpleArray - invalid array type");
        }
    }

    /**
     * Naplni pole daty, ktera jsou predana
     */
    @Override
    public void fromObject(HashMap<Long, Object> convertedObjects, Object newData) throws Exception {
        // The length must match exactly, and a non-array argument makes getLength throw. The
        // values are then written over the existing buffer in place.
        int newLength = java.lang.reflect.Array.getLength(newData);
        if (newLength != length) throw new Exception("Array length changed");

        // The reflective getters widen, so a source whose element type widens to this array's type
        // is accepted, such as an int[] into a long array. A narrowing pair, such as a long[] into
        // an int array, throws IllegalArgumentException.
        switch (aCode) {
            case ACODE_BYTE:
                for (int i = 0; i < length; i++) {
                    data.put(i, java.lang.reflect.Array.getByte(newData, i));
                }
                break;
            case ACODE_BOOLEAN:
                for (int i = 0; i < length; i++) {
                    if (java.lang.reflect.Array.getBoolean(newData, i)) {
                        data.put(i, (byte) 1);
                    } else {
                        data.put(i, (byte) 0);
                    }
                }
                break;
            case ACODE_CHAR:
                for (int i = 0; i < length; i++) {
                    data.putChar(i*size, java.lang.reflect.Array.getChar(newData, i));
                }
                break;
            case ACODE_FLOAT:
                for (int i = 0; i < length; i++) {
                    data.putFloat(i*size, java.lang.reflect.Array.getFloat(newData, i));
                }
                break;
            case ACODE_DOUBLE:
                for (int i = 0; i < length; i++) {
                    data.putDouble(i*size, java.lang.reflect.Array.getDouble(newData, i));
                }
                break;
            case ACODE_SHORT:
                for (int i = 0; i < length; i++) {
                    data.putShort(i*size, java.lang.reflect.Array.getShort(newData, i));
                }
                break;
            case ACODE_INT:
                for (int i = 0; i < length; i++) {
                    data.putInt(i*size, java.lang.reflect.Array.getInt(newData, i));
                }
                break;
            case ACODE_LONG:
                for (int i = 0; i < length; i++) {
                    data.putLong(i*size, java.lang.reflect.Array.getLong(newData, i));
                }
                break;
            default:
                throw new Exception("Error: SimpleArray - invalid array type");
        }

    }

    /**
     * Vrati skutecnou delku pole
     */
    @Override
    public int getLength() {
        // -1 marks an array without data, built from null or from an unsupported type; otherwise
        // the element count is returned.
        if (data == null) {
            return -1;
        } else {
            return length;
        }
    }

    /**
     * Primitive arrays have no super reference, class info or instance-of check here, so these
     * three calls always throw.
     */
    @Override
    public Reference getSuperReference() throws Exception {
        throw new NotImplementedException();
    }

    @Override
    public Class getClassInfo() {
        throw new NotImplementedException();
    }

    @Override
    public boolean isInstanceOf(HardClass currentClass, int classIndex) throws Exception {
        throw new Exception();
    }
}
