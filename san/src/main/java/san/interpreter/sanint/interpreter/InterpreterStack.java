/*
 * Operand stack kept in a fixed byte array wrapped by a ByteBuffer, whose position is the stack
 * pointer. Each write pushes at the pointer and advances it, and each read takes the value just
 * below the pointer and moves it back, so values pop in reverse order. Byte, short, int and float
 * values take four bytes each, while long and double take eight.
 */
package san.interpreter.sanint.interpreter;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class InterpreterStack {
        
    public static final int BYTE_BYTES = 1;
    public static final int SHORT_BYTES = 2;
    public static final int INT_BYTES = 4;
    public static final int FLOAT_BYTES = 4;
    public static final int LONG_BYTES = 8;
    public static final int DOUBLE_BYTES = 8;
    
    /**
     * The buffer wraps this same array, so getData exposes the live stack contents.
     */
    private byte[] data; 
    private ByteBuffer stack = null;
    
    /**
     * Create stack for interpreter
     * 
     * @param stackCapacity capacity of the stack in bytes
     */
    public InterpreterStack(int stackCapacity)
    {
        data = new byte[stackCapacity];
        stack = ByteBuffer.wrap(data);
    }


    /**
     * Read raw data from stack
     * @param numBytes
     * @return
     */
    public byte[] read(int numBytes)
    {
    	// The local copy shadows the field, and the net pointer move is a pop: with the pointer at
    	// 12 and numBytes 4, bytes 8 to 11 are returned and the pointer ends at 8.
    	byte[] data = new byte[numBytes];
    	
    	//Go back 
    	stack.position(stack.position() - numBytes);
    	
    	//Read data
    	stack.get(data, 0, numBytes);
    	
    	//Go back again
    	stack.position(stack.position() - numBytes);
    	
    	return data;
    }
    
    public byte readByte()
    {
    	// Bytes are pushed as four-byte ints, so the whole int is read and cast down to its low
    	// eight bits.
    	byte ret =  (byte) stack.getInt(stack.position() - INT_BYTES);
    	 setPosition(INT_BYTES);
         return ret;
    }

    public double readDouble()
    {
    	double ret = stack.getDouble(stack.position() - DOUBLE_BYTES);
    	setPosition(DOUBLE_BYTES);
    	return ret;
    }

    public float readFloat()
    {
    	float ret = stack.getFloat(stack.position() - FLOAT_BYTES);
    	setPosition(FLOAT_BYTES);
    	return ret;
    }

    public int readInt()
    {
    	// The absolute get does not move the pointer, so setPosition pops afterwards; with fewer
    	// than four bytes on the stack the index is negative and ByteBuffer throws.
    	int ret = stack.getInt(stack.position() - INT_BYTES);
    	setPosition(INT_BYTES);
    	return ret;
    }

    public long readLong()
    {
    	long ret = stack.getLong(stack.position() - LONG_BYTES);
    	setPosition(LONG_BYTES);
    	return ret;
    }

    public int readRef()
    {
    	return readInt();
    }

    public short readShort()
    {
    	short ret =  (short) stack.getInt(stack.position() - INT_BYTES);
    	 setPosition(INT_BYTES);
         return ret;
    }

    private void setPosition(int numBytes){
        stack.position(stack.position() - numBytes);
    }

    public void write(byte value)
    {
    	// The value is widened to a four-byte int, so readByte and readInt see the same slot size.
    	stack.putInt(value);
    }

    public int write(byte[] bytecode, int index, int count)
    {
    	// The return value is the index of the last byte copied: with index 3 and count 2, bytes 3
    	// and 4 are pushed and 4 is returned.
    	byte[] value = Arrays.copyOfRange(bytecode, index, index + count);
    	stack.put(value);
    	
    	return index + count - 1;
    }

    public void write(double value)
    {
    	stack.putDouble(value);
    }

    public void write(float value)
    {
    	stack.putFloat(value);
    }

    public void write(int value)
    {
    	// If fewer than four bytes of capacity remain, ByteBuffer throws BufferOverflowException.
    	stack.putInt(value);
    }

    public void write(long value)
    {
    	stack.putLong(value);
    }

    public void write(short value)
    {
    	stack.putInt(value);
    }

    public void writeRef(int ref)
    {
        write(ref);
    }
    
    public void clearStack()
    {
    	// Resets the pointer to zero without zeroing the bytes.
    	stack.clear();
    }
    
    public void setStackPointer(int index)
    {
    	stack.position(index);
    }

    public byte[] getData()
    {
    	return data;
    }
    
    public int stackPointer(){
    	return stack.position();
    }
   
    /**
     * Prints array of bytes from 0 to its length in format a, b, ..., n
     * @param array
     */
    public static void printByteArray(byte[] array) {

        for (int a = 0; a < array.length; a++) {
        	System.out.print(array[a]);

            if (a != array.length - 1) {
            	System.out.print(", ");
            }
        }

        System.out.println();
    }
}
