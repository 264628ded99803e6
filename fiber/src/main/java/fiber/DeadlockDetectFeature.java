/*
 * Makes workers take three monitors, each drawn at random from ten, in nested synchronized blocks.
 * Two workers that take shared monitors in opposite orders can then block each other. The farmer
 * creates the named monitors and resets the finish counter before workers start. Each worker draws
 * and logs its own order, then enters the chain. A worker that reaches the innermost block
 * increments the shared counter. After all workers are joined, the farmer prints the counter next
 * to the worker count.
 */
package fiber;

import san.core.IApplicationAPI;
import san.ident.Guid;

public class DeadlockDetectFeature extends IFeature
    {
    private static final int LOCK_COUNT = 10;
    private static final int ACQUIRE_COUNT = 3;
    /**
     * Milliseconds slept around each acquire and release. This keeps monitors held long enough for
     * other workers' chains to interleave with this one.
     */
    private static final long SLEEP_TIME = 200;

    private static Object lockA;
    private static Object lockB;
    private static Object lockC;
    private static Object lockD;
    private static Object lockE;
    private static Object lockF;
    private static Object lockG;
    private static Object lockH;
    private static Object lockI;
    private static Object lockJ;

    /**
     * Monitor that guards finishedCounter, since several workers can reach the innermost block at
     * the same moment.
     */
    private static Object finishedCounterLock;
    private static int finishedCounter;

    /**
     * Holds this worker's three lock indices in acquisition order. workerMethod fills it before
     * acquireLock reads it.
     */
    private int[] acquireIndexArray;

    public DeadlockDetectFeature()
        {
        super("Finding monitor deadlocks when threads randomly acquires multiple monitors, to solve deadlock, some" +
            " processes must be terminated");
        }
    
    /**
     * Indices 0 to 8 map to lockA through lockI, and 9 or any other value falls to lockJ. Example:
     * a draw of 0.95 gives (int) 9.5 = 9, so lockJ.
     */
    private Object getLock(final int lockIndex)
        {
        switch (lockIndex)
            {
            case 0:
                return lockA;
            case 1:
                return lockB;
            case 2:
                return lockC;
            case 3:
                return lockD;
            case 4:
                return lockE;
            case 5:
                return lockF;
            case 6:
                return lockG;
            case 7:
                return lockH;
            case 8:
                return lockI;
            default:
                return lockJ;
            }
        }
    
    /**
     * Enters the monitor at position acquireIndex and recurses from inside the synchronized block.
     * All three monitors are therefore held at the innermost level, and they are released
     * innermost first. Example: the order J, C, J enters J, then C, then J again, which works
     * because Java monitors are reentrant.
     */
    private void acquireLock(int acquireIndex) throws Exception
        {
        final Object lock = getLock(acquireIndexArray[acquireIndex]);

        Thread.sleep(SLEEP_TIME);

        println("Acquiring " + lock + " ...");
        
        synchronized (lock)
            {
            println("Acquired " + lock);
            
            Thread.sleep(SLEEP_TIME);
            
            // Pre-increments to the next position. From position 2 it becomes 3, which is not
            // below ACQUIRE_COUNT, so the chain ends here.
            if (++acquireIndex < ACQUIRE_COUNT)
                {
                acquireLock(acquireIndex);
                }
            else
                {
                println("Reached synchronization summit");
                
                synchronized (finishedCounterLock)
                    {
                    finishedCounter++;
                    }

                Thread.sleep(SLEEP_TIME);
                }
            }
        
        println("Released " + lock);

        Thread.sleep(SLEEP_TIME);
        }

    @Override
    protected void workerMethod(IApplicationAPI applicationAPI, Guid guid) throws Exception
        {
        String lockOrder = "";
        
        acquireIndexArray = new int[ACQUIRE_COUNT];
        
        for (int i = 0; i < ACQUIRE_COUNT; i++)
            {
            // Index from 0 to 9. Repeats are possible, so one worker may name the same monitor
            // twice.
            acquireIndexArray[i] = (int)(Math.random() * LOCK_COUNT);
        
            if (i != 0)
                lockOrder += ", ";
        
            lockOrder += getLock(acquireIndexArray[i]).toString();
            }

        println("Lock order: " + lockOrder);
        
        acquireLock(0);
        }

    @Override
    protected void beforeFarmerMethod(IApplicationAPI applicationAPI, Guid guid) throws Exception
        {
        lockA = new LockWithName("lock_A");
        lockB = new LockWithName("lock_B");
        lockC = new LockWithName("lock_C");
        lockD = new LockWithName("lock_D");
        lockE = new LockWithName("lock_E");
        lockF = new LockWithName("lock_F");
        lockG = new LockWithName("lock_G");
        lockH = new LockWithName("lock_H");
        lockI = new LockWithName("lock_I");
        lockJ = new LockWithName("lock_J");

        finishedCounterLock = new Object();
        finishedCounter = 0;

        println("Finished counter value is " + finishedCounter);
        }

    @Override
    protected void afterFarmerMethod(IApplicationAPI applicationAPI, Guid guid) throws Exception
        {
        // Prints the counter next to the worker count, one increment being expected per worker
        // that reaches the summit.
        println("Finished counter value is " + finishedCounter + " (expected " + getWorkerCount() + ")");
        }
    }
