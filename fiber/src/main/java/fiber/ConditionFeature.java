/*
 * Runs a condition demo in which worker 0 sends the signals and every other worker waits on one
 * shared condition. The farmer creates a condition with a random id in beforeFarmerMethod, before
 * any worker exists, and keeps the id in a static field that the workers read. Worker 0 wakes
 * waiters one at a time, then all at once, and prints the waiting count between steps.
 * afterFarmerMethod destroys the condition only after IFeature has joined every worker.
 */
package fiber;

import san.core.IApplicationAPI;
import san.ident.Guid;

public class ConditionFeature extends IFeature
    {
    /**
     * Pause in milliseconds before each count print and before each signal, so one signal-one
     * round takes about 4 s.
     */
    private static final long SLEEP_TIME = 2000;
    private static final int SIGNAL_ONE_COUNT = 5;

    /**
     * Written only by the farmer in beforeFarmerMethod. Workers start later and only read it.
     */
    private static int conditionId;

    public ConditionFeature()
        {
        super("Creating and removing conditions with methods applicationAPI.conditionInitialize/Destroy(int)," +
            " waiting on conditions with methods applicationAPI.conditionWait(int [, long]) and signaling with" +
            " methods applicationAPI.conditionSignalOne/All(int)");
        }

    @Override
    protected void workerMethod(IApplicationAPI applicationAPI, Guid guid) throws Exception
        {
        // Worker 0 is the only signaller. With the default 10 workers, 9 workers wait: up to five
        // are woken one by one, and the signal-all at the end covers the rest.
        if (getWorkerIndex() == 0)
            {
            // Five rounds of pause, print, pause and signal-one, about 20 s in all before the
            // signal-all.
            for (int i = 0; i < SIGNAL_ONE_COUNT; i++)
                {
                Thread.sleep(SLEEP_TIME);
                
                println("Still waiting on condition: " + applicationAPI.conditionGetWaitingCount(conditionId));
                
                Thread.sleep(SLEEP_TIME);
                
                println("Signal one");
                
                applicationAPI.conditionSignalOne(conditionId);
                }
            
            Thread.sleep(SLEEP_TIME);
            
            println("Still waiting on condition: " + applicationAPI.conditionGetWaitingCount(conditionId));
            
            Thread.sleep(SLEEP_TIME);
            
            println("Signal all");
            
            applicationAPI.conditionSignalAll(conditionId);

            Thread.sleep(SLEEP_TIME);
            
            println("Still waiting on condition: " + applicationAPI.conditionGetWaitingCount(conditionId));

            // The final pause keeps worker 0 running a little after the last count print.
            Thread.sleep(SLEEP_TIME);
            }
        else
            {
            println("Waiting on condition...");
            
            // Each non-zero worker waits once with no timeout, so it ends only after one of worker
            // 0's signals reaches it.
            applicationAPI.conditionWait(conditionId);
            
            println("Signal received");
            }
        }

    @Override
    protected void beforeFarmerMethod(IApplicationAPI applicationAPI, Guid guid) throws Exception
        {
        // Math.random() is below 1, so the cast gives an id from 0 to Integer.MAX_VALUE - 1.
        conditionId = (int)(Math.random() * Integer.MAX_VALUE);
        
        applicationAPI.conditionInitialize(conditionId);

        println("Initialized condition " + conditionId);
        }

    @Override
    protected void afterFarmerMethod(IApplicationAPI applicationAPI, Guid guid) throws Exception
        {
        applicationAPI.conditionDestroy(conditionId);

        println("Removed condition " + conditionId);
        }
    }
