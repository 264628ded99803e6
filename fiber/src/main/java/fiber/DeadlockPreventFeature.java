/*
 * Runs the same random chain of three nested monitors as the detection demo, but each worker first
 * hands the scheduler the exact monitor objects it will enter, in that order, through
 * monitorSetSequence. The farmer creates the ten named monitors and resets the shared finish
 * counter before any worker starts. Each worker builds its order once and uses it both for the
 * registered sequence and for acquireLock, which recurses through nested synchronized blocks.
 * After joining every worker, the farmer prints how many workers reached the innermost block next
 * to the worker count.
 */
package fiber;

import san.core.IApplicationAPI;
import san.ident.Guid;

public class DeadlockPreventFeature extends IFeature
    {
    private static final int LOCK_COUNT = 10;
    private static final int ACQUIRE_COUNT = 3;
    /**
     * Milliseconds slept around each acquire and release, which widens the window in which chains
     * from different workers overlap.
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
     * Guards finishedCounter, because several workers can increment it at the same time.
     */
    private static Object finishedCounterLock;
    private static int finishedCounter;

    /**
     * This worker's three lock indices in acquisition order. workerMethod writes them, and
     * acquireLock reads them by position.
     */
    private int[] acquireIndexArray;

    public DeadlockPreventFeature()
        {
        super("Preventing monitor deadlocks with method applicationAPI.monitorSetSequence(Object[]), this method" +
            " registers monitor sequence, in which process acquires locks, scheduler then can prevent deadlocks" +
            " automatically by blocking lock acquiring");
        }

    /**
     * Indices 0 to 8 give lockA through lockI, and anything else gives lockJ. Example: index 4
     * returns lockE.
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
     * Recursion inside synchronized keeps every earlier monitor held while the next one is
     * entered. The release order is the reverse of the acquire order: third, second, first.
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

            // Position 2 pre-increments to 3, which ends the recursion at the innermost block.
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
        
        // Sent to the scheduler. Its slot i holds the same monitor object that acquireLock enters
        // at position i.
        final Object[] monitorSequenceArray = new Object[ACQUIRE_COUNT];
        
        acquireIndexArray = new int[ACQUIRE_COUNT];
        
        for (int i = 0; i < ACQUIRE_COUNT; i++)
            {
            // Draws 0 to 9 with repeats allowed. A repeated monitor also appears twice in the
            // registered sequence.
            acquireIndexArray[i] = (int)(Math.random() * LOCK_COUNT);
        
            if (i != 0)
                lockOrder += ", ";
        
            lockOrder += getLock(acquireIndexArray[i]).toString();
        
            // Built from the same acquireIndexArray entry as acquireLock's lookup, so the
            // registered order and the real acquire order match.
            monitorSequenceArray[i] = getLock(acquireIndexArray[i]);
            }

        println("Lock order: " + lockOrder);
        
        // Registered before acquireLock(0), so the sequence is known before the first monitor is
        // entered.
        applicationAPI.monitorSetSequence(monitorSequenceArray);
        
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
        // that completes its chain.
        println("Finished counter value is " + finishedCounter + " (expected " + getWorkerCount() + ")");
        }
    }
