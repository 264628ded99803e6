/*
 * Builds each worker's chain of three random monitors with monitorTestAndEnter instead of
 * synchronized blocks. A worker never blocks on a busy monitor. It retries a bounded number of
 * times, then unwinds, releasing what it holds. workerMethod restarts the whole chain after a
 * random pause and gives up after a fixed number of attempts. As in the other lock demos, the
 * farmer creates the monitors and the shared finish counter first, and compares the counter with
 * the worker count after all workers are joined.
 */
package fiber;

import san.core.IApplicationAPI;
import san.ident.Guid;

public class DeadlockTestFeature extends IFeature
    {
    private static final int LOCK_COUNT = 10;
    private static final int ACQUIRE_COUNT = 3;
    /**
     * Bounds two separate retry loops: the tests on a single monitor, and the whole-chain attempts
     * in workerMethod.
     */
    private static final int MAX_ENTER_COUNT = 10;
    private static final long SLEEP_TIME = 200;
    /**
     * Upper bound in milliseconds for the random pause between whole-chain attempts.
     */
    private static final long MAX_ROLLBACK_SLEEP_TIME = 2000;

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
     * Ordinary monitor guarding finishedCounter. It is entered with synchronized, separately from
     * the API-managed demo monitors.
     */
    private static Object finishedCounterLock;
    private static int finishedCounter;

    /**
     * The three lock indices for this worker. They stay the same across every retry of the chain.
     */
    private int[] acquireIndexArray;

    public DeadlockTestFeature()
        {
        super("Acquiring monitor with method applicationAPI.monitorTestAndEnter(Object), this method allows to test" +
            " monitor before it is entered, if monitor is already acquired by another thread, current thread is not" +
            " blocked and method returns false");
        }

    /**
     * Indices 0 to 8 give lockA through lockI, and any other value, 9 included, gives lockJ.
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
     * Returns true only when every deeper level reached the summit. A false from any depth travels
     * back up through the callers, and each caller still exits its own monitor before returning. A
     * chain that fails at position 2 therefore releases positions 1 and 0, in that order.
     */
    private boolean acquireLock(final IApplicationAPI applicationAPI,
        int acquireIndex) throws Exception
        {
        final Object lock = getLock(acquireIndexArray[acquireIndex]);
        int enterCount = 0;

        Thread.sleep(SLEEP_TIME);

        println("Acquiring " + lock + " ...");
        
        // enterCount is pre-incremented after each failed test, so a monitor is tested 11 times,
        // with 10 pauses of 200 ms between tests (about 2 s), before the level gives up.
        while (!applicationAPI.monitorTestAndEnter(lock))
            {
            if (++enterCount > MAX_ENTER_COUNT)
                {
                println("Rollback at unavailable " + lock);
                
                // Returns without calling monitorExit, since this level never entered its monitor.
                // Callers release only the monitors they did enter.
                return false;
                }

            Thread.sleep(SLEEP_TIME);
            }

        println("Acquired " + lock);

        Thread.sleep(SLEEP_TIME);

        boolean nextAquireResult;
        
        // From position 2 the pre-increment gives 3, which ends the chain at the summit.
        if (++acquireIndex < ACQUIRE_COUNT)
            {
            nextAquireResult = acquireLock(applicationAPI, acquireIndex);
            }
        else
            {
            nextAquireResult = true;

            println("Reached synchronization summit");
            
            synchronized (finishedCounterLock)
                {
                finishedCounter++;
                }

            Thread.sleep(SLEEP_TIME);
            }

        // Runs on both the success path and the rollback path, because the recursive result is
        // only stored, not returned early.
        applicationAPI.monitorExit(lock);
        
        println("Released " + lock);

        Thread.sleep(SLEEP_TIME);
        
        return nextAquireResult;
        }

    @Override
    protected void workerMethod(IApplicationAPI applicationAPI, Guid guid) throws Exception
        {
        String lockOrder = "";
        
        acquireIndexArray = new int[ACQUIRE_COUNT];

        for (int i = 0; i < ACQUIRE_COUNT; i++)
            {
            acquireIndexArray[i] = (int)(Math.random() * LOCK_COUNT);
            
            if (i != 0)
                lockOrder += ", ";

            lockOrder += getLock(acquireIndexArray[i]).toString();
            }

        println("Lock order: " + lockOrder);
        
        // Up to 10 whole-chain attempts. Returning on the first success skips the give-up message.
        for (int enterCount = 0; enterCount < MAX_ENTER_COUNT; enterCount++)
            {
            if (acquireLock(applicationAPI, 0))
                return;
            
            // The random pause of 0 to 2000 ms spreads retrying workers out in time before the
            // chain is tried again.
            Thread.sleep((long)(Math.random() * MAX_ROLLBACK_SLEEP_TIME));
            }
        
        println("Gives up");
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
        // Workers that gave up never increment the counter, so the printed value can be lower than
        // the worker count.
        println("Finished counter value is " + finishedCounter + " (expected " + getWorkerCount() + ")");
        }
    }
