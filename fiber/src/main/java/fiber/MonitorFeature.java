/*
 * Shows that a monitor prevents lost updates in a deliberately slow read-pause-write increment.
 * The farmer creates the static lock and resets the static counter before workers start. Each
 * worker performs INCREMENT_COUNT guarded increments. After all workers are joined, the farmer
 * prints the counter next to INCREMENT_COUNT times the worker count.
 */
package fiber;

import san.core.IApplicationAPI;
import san.ident.Guid;

public class MonitorFeature extends IFeature
    {
    private static final int INCREMENT_COUNT = 10;
    private static final long SLEEP_TIME = 200;

    /**
     * Created by the farmer before any worker runs, so workers never enter a null monitor.
     */
    private static Object lock;
    
    private static int sharedCounter;

    public MonitorFeature()
        {
        super("Accessing shared context in static variables with block \"synchronized (Object) {}\" or methods" +
            " applicationAPI.monitorEnter/Exit(Object), shared variables and locks must be static and manually" +
            " initialized");
        }

    @Override
    protected void workerMethod(IApplicationAPI applicationAPI, Guid guid) throws Exception
        {
        println("Incrementing shared variable by " + INCREMENT_COUNT);
        
        for (int i = 0; i < INCREMENT_COUNT; i++)
            {
            // Sleeping outside the monitor lets other workers take their turn between increments.
            Thread.sleep(SLEEP_TIME);
            
            // The read, the pause and the write all happen under one monitor, so no other worker
            // can write in between and no increment is lost.
            synchronized (lock)
                {
                int temporaryCounter = sharedCounter;
                
                temporaryCounter++;

                Thread.sleep(SLEEP_TIME);
                
                sharedCounter = temporaryCounter;
                }
            }
        }

    @Override
    protected void beforeFarmerMethod(IApplicationAPI applicationAPI, Guid guid) throws Exception
        {
        lock = new Object();
        
        sharedCounter = 0;

        println("Shared counter value is " + sharedCounter);
        }

    @Override
    protected void afterFarmerMethod(IApplicationAPI applicationAPI, Guid guid) throws Exception
        {
        // Example: 10 workers times 10 increments gives an expected 100.
        final int expectedValue = INCREMENT_COUNT * getWorkerCount();
        
        println("Shared counter value is " + sharedCounter + " (expected " + expectedValue + ")");
        }
    }
