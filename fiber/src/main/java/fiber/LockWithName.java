/*
 * Plain monitor object whose toString returns a fixed name, so log lines show lock_A instead of a
 * hash.
 */
package fiber;

public class LockWithName
    {
    private final String name;
    
    public LockWithName(final String name)
        {
        this.name = name;
        }
    
    @Override
    public String toString()
        {
        return name;
        }
    }
