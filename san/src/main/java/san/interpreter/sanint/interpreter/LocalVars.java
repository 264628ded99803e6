/*
 * Local-variable slots held in a ByteBuffer and addressed by slot index times four bytes, using
 * absolute access that never moves the buffer position. Ints, floats and references fill one slot,
 * while longs and doubles fill two, so a long at slot 2 covers bytes 8 to 15 and overwrites slot
 * 3.
 */
package san.interpreter.sanint.interpreter;

import java.nio.ByteBuffer;

public class LocalVars {
    private static final int INT_CONST_BYTES = 4;
    private ByteBuffer localVars = null;
    
    public LocalVars(int capacity)
    {
        localVars = ByteBuffer.allocate(capacity);
    }
    
    /**
     * The given buffer is used directly, so its other holders see every write made here.
     */
    public LocalVars(ByteBuffer wrapedData)
    {
        localVars = wrapedData;
    }
    
    public void AddLocalInt(int index, int value)
    {
        // A slot that runs past the buffer capacity makes ByteBuffer throw
        // IndexOutOfBoundsException.
        localVars.putInt(index * INT_CONST_BYTES, value);
    }
    
    public void AddLocalFloat(int index, float value)
    {
        localVars.putFloat(index * INT_CONST_BYTES,value);
    }
    
    public void AddLocalLong(int index, long value)
    {
        localVars.putLong(index * INT_CONST_BYTES,value);
    }
    
    public void AddLocalDouble(int index, double value)
    {
        localVars.putDouble(index * INT_CONST_BYTES,value);
    }
    
    public int GetLocalInt(int index)
    {
        return localVars.getInt(index * INT_CONST_BYTES);        
    }
    
    public float GetLocalFloat(int index)
    {
        return localVars.getFloat(index * INT_CONST_BYTES);        
    }
    
    public long GetLocalLong(int index)
    {
        return localVars.getLong(index * INT_CONST_BYTES);        
    }
    
    public double GetLocalDouble(int index)
    {
        return localVars.getDouble(index * INT_CONST_BYTES);        
    }
    
    public int GetLocalReference(int index)
    {
    	return GetLocalInt(index);
    }
    
    public void AddLocalReference(int index, int value){
        AddLocalInt(index, value);
    }
}
