/*
 * Runs the same read-pause-write increment as the monitor demo without any lock, to show lost
 * updates. The farmer resets the static counter before the workers start. Each worker then does
 * INCREMENT_COUNT unguarded increments. After joining all workers, the farmer prints the counter
 * next to the expected total.
 */
package fiber;

import san.core.IApplicationAPI;
import san.ident.Guid;

public class MonitorNoFeature extends IFeature
    {
    private static final int INCREMENT_COUNT = 10;
    private static final long SLEEP_TIME = 200;

    private static int sharedCounter;

    public MonitorNoFeature()
        {
        super("Accessing shared context in static variables without synchronization, shows how important is" +
            " synchronization in multithreaded application");
        }

    @Override
    protected void workerMethod(IApplicationAPI applicationAPI, Guid guid) throws Exception
        {
        println("Incrementing shared variable by " + INCREMENT_COUNT);
        
        for (int i = 0; i < INCREMENT_COUNT; i++)
            {
            Thread.sleep(SLEEP_TIME);
            
            // The 200 ms pause before the write lets other workers read the same value. Example:
            // two workers both read 5 and both write 6, so one increment is lost.
            int temporaryCounter = sharedCounter;
            
            temporaryCounter++;
            
            Thread.sleep(SLEEP_TIME);
            
            sharedCounter = temporaryCounter;
            }
        }

    @Override
    protected void beforeFarmerMethod(IApplicationAPI applicationAPI, Guid guid) throws Exception
        {
        sharedCounter = 0;

        println("Shared counter value is " + sharedCounter);
        }

    @Override
    protected void afterFarmerMethod(IApplicationAPI applicationAPI, Guid guid) throws Exception
        {
        // The expected value assumes no lost updates, so the printed counter can come out below
        // it.
        final int expectedValue = INCREMENT_COUNT * getWorkerCount();
        
        println("Shared counter value is " + sharedCounter + " (expected " + expectedValue + ")");
        }
    }
