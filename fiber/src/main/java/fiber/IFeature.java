/*
 * Runs a demo as one farmer plus many workers, deciding the role from the argument count. With one
 * or two arguments, run runs beforeFarmerMethod, then starts workerCount copies of the "fiber"
 * application and waits for them in index order, then runs afterFarmerMethod. Each worker copy
 * gets three arguments: the demo letter, the count and its own index. With three arguments, run
 * only runs workerMethod. The workerCount, workerIndex and out fields are set at the start of run,
 * so the getters and print helpers are meaningful only from then on.
 */
package fiber;

import java.io.PrintWriter;

import san.core.IApplicationAPI;
import san.ident.Guid;

public abstract class IFeature
    {
    private static final int DEFAULT_WORKER_COUNT = 10;

    /**
     * Farmer marker. Worker indices run from 0 to workerCount - 1, so -1 never matches a real
     * worker.
     */
    private static final int FARMER_INDEX = -1;
    
    private final String description;
    
    /**
     * The default of 10 applies unless a second argument is present. Farmer and workers parse the
     * same value, so all of them see the same count.
     */
    private int workerCount;
    private int workerIndex;

    private PrintWriter out;

    public IFeature(final String description)
        {
        this.description = description;
        }
    
    public String getDescription()
        {
        return description;
        }

    protected int getWorkerCount()
        {
        return workerCount;
        }

    protected int getWorkerIndex()
        {
        return workerIndex;
        }

    /**
     * Prefixes each line with the role, e.g. "Worker 3: Acquired lock_B". The prefix, message and
     * newline go out in a single print call.
     */
    protected void println(final String message)
        {
        if (workerIndex == FARMER_INDEX)
            {
            out.print("Farmer: " + message + "\n");
            }
        else
            {
            out.print("Worker " + String.valueOf(workerIndex) + ": " + message + "\n");
            }
        }

    protected void println()
        {
        out.println();
        }

    /**
     * Same prefixing as println, but the message is a format pattern. A '%' in the message must be
     * written as %% in formatString.
     */
    protected void formatln(final String formatString, final Object... args)
        {
        if (workerIndex == FARMER_INDEX)
            {
            out.format("Farmer: " + formatString + "%n", args);
            }
        else
            {
            out.format("Worker " + String.valueOf(workerIndex) + ": " + formatString + "%n", args);
            }
        }
    
    protected abstract void workerMethod(IApplicationAPI applicationAPI,
        Guid ownGuid) throws Exception;

    protected void beforeFarmerMethod(IApplicationAPI applicationAPI,
        Guid ownGuid) throws Exception
        {
        // No operation
        }

    protected void afterFarmerMethod(IApplicationAPI applicationAPI,
        Guid ownGuid) throws Exception
        {
        // No operation
        }
    
    /**
     * args[0] is passed on unchanged, so each worker runs the same demo letter. The count and
     * index are turned back into strings for the worker's arguments.
     */
    private void farmerMethod(final String[] args, final IApplicationAPI applicationAPI,
        final Guid ownGuid) throws Exception
        {
        println("Starting workers");
        
        // A count of 0 starts and joins nothing. A negative count makes this allocation throw
        // NegativeArraySizeException.
        final Guid[] workerGuidArray = new Guid[workerCount];
        
        // Run workers
        for (int threadIndex = 0; threadIndex < workerCount; threadIndex++)
            {
            workerGuidArray[threadIndex] = applicationAPI.runApplication("fiber", new String[] {args[0],
                String.valueOf(workerCount), String.valueOf(threadIndex)});
            }
        
        // Wait for workers to finish
        for (int threadIndex = 0; threadIndex < workerCount; threadIndex++)
            {
            applicationAPI.waitForApplication(workerGuidArray[threadIndex]);
            
            println("Joined worker " + String.valueOf(threadIndex));
            }
        }

    public void run(final String[] args, final IApplicationAPI applicationAPI,
        final Guid ownGuid) throws Exception
        {
        workerCount = DEFAULT_WORKER_COUNT;
        workerIndex = FARMER_INDEX;
        out = applicationAPI.getStdOut();
        
        // Integer.parseInt throws NumberFormatException for a non-numeric count or index.
        // Fiber.main wraps that exception before passing it on.
        if ((args.length == 2) || (args.length == 3))
            {
            workerCount = Integer.parseInt(args[1]);
            }

        if (args.length == 3)
            {
            workerIndex = Integer.parseInt(args[2]);
            }

        if ((args.length == 1) || (args.length == 2))
            {
            println("Starting");
            
            // The order matters: shared state is created before any worker starts, and the after
            // hook sees only finished workers because farmerMethod waits for all of them.
            beforeFarmerMethod(applicationAPI, ownGuid);
            farmerMethod(args, applicationAPI, ownGuid);
            afterFarmerMethod(applicationAPI, ownGuid);
            
            println("Ended");
            println();
            }
        else if (args.length == 3)
            {
            println("Starting");
            
            workerMethod(applicationAPI, ownGuid);

            println("Ended");
            }
        }
    }
