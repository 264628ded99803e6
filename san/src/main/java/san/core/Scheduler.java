package san.core;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.log4j.Logger;

import san.applicationRepository.AplPkgException;
import san.applicationRepository.CodePackage;
import san.applicationRepository.IRepository;
import san.codeDistribution.strategies.CodeDistributionStrategy;
import san.core.fiber.api.IInfoAPI;
import san.data.TransmitCapsule;
import san.ident.CodePkgIdent;
import san.ident.Guid;
import san.incomingQueue.IncomingQueue;
import san.interpreter.IInterpreter;
import san.interpreter.InterpretManager;

/**
 * Implementace interface IScheduler
 *
 * @see IScheduler, Process
 */
@Deprecated
public class Scheduler implements IScheduler
{
    private static final transient Logger log = Logger.getLogger(Scheduler.class);

    /**
     * Definuje maximalni pocet kapsuli v RunningCapsule a WaitingCapsule dohromady.
     */
    public static final int CAPSULES_MAX_RUNNING = 4;

    /**
     * Definuje doby v milisekundach, po ktere se budou schedulovat kapsule
     */
    public static final long CAPSULES_INTERVAL_SLEEP = 100;

    /**
     * Definuje doby v milisekundach, po ktere se budou schedulovat aplikace
     */
    public static final long APPLICATIONS_INTERVAL_SLEEP = 100;

    /**
     * Konstanty urcujici dobu behu dle priority - v milisekundach
     */
    public final static long LOW_PRIORITY_QUANTUM = 10;
    public final static long NORMAL_PRIORITY_QUANTUM = 100;
    public final static long HIGT_PRIORITY_QUANTUM = 200;
    public final static long REAL_TIME_PRIORITY_QUANTUM = 500;
    
    private Thread capsulesPreparationThread;
    
    /**
     * Vlakno pro schedulovani kapsuli
     */
    private Thread capsulesSchedulerThread;
    private Thread applicationsSchedulerThread;

    /**
     * Guards runningCapsules and waitingCapsules. It is also the wait/notify monitor shared by the
     * preparation thread, scheduleCapsule and intepretingEnded.
     */
    private Object capsulesLock = new Object();
    /**
     * Guards both application queues. It also wakes callers blocked in waitForApplication.
     */
    private Object applicationsLock = new Object();
    /**
     * Only the constructor assigns this, so all three threads loop for the life of the object.
     */
    private boolean running;
    
    // pocitadla  
    private long appStartedCount = 0;
    private long appFinishedCount = 0;
    private long capsulesStartedCount = 0;
    private long capsulesFinishedCount = 0;
    

    /**
     * Repository pro ziskani aplikacniho balicku
     */
    private IRepository codeRepository = null;
    private Kernel kernel = null;

    /**
     * Interpretovaci manažer
     */
    private InterpretManager interpretManager = null;
    private IncomingQueue incomingQueue = null;

    /**
     * Fronta na kapsule, ktere ceka na nahrani kodu z repozitare
     */
    private Collection<TransmitCapsule> capsulesWaitingForCode;
    
    /**
     * Queue of capsules that we already have code for or that their code just arrived to node
     */
    private Queue<TransmitCapsule> capsulesWeHaveCodeFor; 

    /**
     * Fronta spustenych aplikaci
     */
    private Queue<Process> runningApplications;

    /**
     * Fronta pockajicich aplikaci
     */
    private Queue<Process> waitingApplications;

    /**
     * Fronta spustenych kapsuli
     */
    private Queue<Process> runningCapsules;

    /**
     * Fronta pockajicich kapsuli
     */
    private Queue<Process> waitingCapsules;

    private CodeDistributionStrategy codeDistributionStrategy;
    
    /**
     * Constructor
     *
     * Spusti vlakna pro spravu kapsuli a aplikaci
     *
     * @param kernel Kernel
     * @param repository Aplikacni repository
     * @param inQueue IncomingQueue
     * @param interpretMgr InterpretManager
     */
    public Scheduler(Kernel kernel, IRepository repository, IncomingQueue inQueue,
            InterpretManager interpretMgr, CodeDistributionStrategy codeDistributionStrategy)
    {
        this.kernel = kernel;
        this.codeRepository = repository;
        this.incomingQueue = inQueue;
        this.interpretManager = interpretMgr;
        this.codeDistributionStrategy = codeDistributionStrategy;

        // The two code-related collections are guarded by their own monitors, not by capsulesLock.
        this.capsulesWaitingForCode = new LinkedList<TransmitCapsule>();
        this.capsulesWeHaveCodeFor = new LinkedList<TransmitCapsule>();
        this.runningApplications = new LinkedList<Process>();
        this.waitingApplications = new LinkedList<Process>();
        this.runningCapsules = new LinkedList<Process>();
        this.waitingCapsules = new LinkedList<Process>();

        this.running = true;

        applicationsSchedulerThread = new Thread()
        {
            @Override
            public void run()
            {
                while (running)
                {
                    // dle intervalu ukoncujeme aplikace (uvolnujeme cas)
                    try
                    {
                        // scheduleApplication blocks until an application is waiting, so this
                        // sleep is a minimum gap between passes.
                        Thread.sleep(APPLICATIONS_INTERVAL_SLEEP);
                    }
                    catch (InterruptedException e)
                    {
                    }

                    scheduleApplication();
                }
            }
        };

        capsulesSchedulerThread = new Thread()
        {
            @Override
            public void run()
            {
                while (running)
                {
                    // dle intervalu ukoncujeme kapsule (uvolnujeme cas)
                    try
                    {
                        Thread.sleep(CAPSULES_INTERVAL_SLEEP);
                    }
                    catch (InterruptedException e)
                    {
                    }

                    scheduleCapsule();
                }
            }
        };

        capsulesPreparationThread = new Thread()
        {
            @Override
            public void run()
            {
                while (running)
                {
                    // This loop has no pause. Each pass handles at most one capsule and returns at
                    // once when none is available.
                    prepareCapsuleForExecuting();
                }
            }
        };
        
        // Every field is assigned before the threads start, and Thread.start makes those writes
        // visible to the new threads.
        this.applicationsSchedulerThread.start();
        this.capsulesSchedulerThread.start();
        this.capsulesPreparationThread.start();
    }

    /**
     * Prevezme kapsuli a kontroluje zda je potřebný aplikační balíček lokálně uložen v repozitáři.
     *
     * Pokud ano, je vytvořen Process ze dat kapsule a přesunut do fronty (waitingCapsules)
     * Pokud ne, kapsule je přesunuta do capsulesWaitingForCode
     */
    private void prepareCapsuleForExecuting()
    {
        TransmitCapsule capsule = null;
        CodePackage cp = null;

        // Capsules whose code has just arrived take precedence over new capsules from
        // incomingQueue.
        synchronized (capsulesWeHaveCodeFor)
        {
            if (capsulesWeHaveCodeFor.size() > 0)
                capsule = capsulesWeHaveCodeFor.poll();
        }
        
        if (capsule == null)
        {
            // vratime prvni kapsuli z fronty
            capsule = incomingQueue.getCapsule();
            
            if (capsule == null)
            {
                log.debug("capsule je null!");
                return;
            }
        }
        
        try
        {
            // Lookup is by the capsule hash. On AplPkgException cp stays null, so the capsule is
            // treated as missing code and parked.
            cp = codeRepository.getCodePkg(capsule.getHash());
        }
        catch (AplPkgException e)
        {
            log.error(e.getMessage(), e);
        }

        if (cp != null)
        {
            if (log.isDebugEnabled())
            {
                log.debug("code for " + capsule + " exists in rep");
            }

            ProcessCapsule e = new ProcessCapsule(kernel);
            e.setCapsule(capsule);
            e.setCodePackage(cp);

            // wait() releases capsulesLock, which lets scheduleCapsule and intepretingEnded shrink
            // the queues and notify this thread.
            synchronized (capsulesLock)
            {
                // synchronized kvuli poctu beziciho kapsuli
                // kontroluje uz existujici procesy v RC + WC
                while (true)
                {
                    try
                    {
                        // The test is '>', so a capsule is still admitted when the total is
                        // exactly CAPSULES_MAX_RUNNING. With 4, up to 5 processes can be queued.
                        while ((runningCapsules.size() + waitingCapsules.size()) > CAPSULES_MAX_RUNNING)
                        {
                            capsulesLock.wait();
                        }

                        waitingCapsules.add(e);
                        // Wakes scheduleCapsule, which waits for waitingCapsules to become
                        // non-empty.
                        capsulesLock.notifyAll();
                        break;
                    }
                    catch (InterruptedException ex)
                    {
                        log.error(ex);
                        // codeExist interrupts this thread when it is not RUNNABLE, and a thread
                        // in wait() is WAITING. The interrupt lands here, the thread waits again,
                        // and the prepared process is not lost.
                        continue;
                    }
                }
            }

        }
        else
        {
            if (log.isDebugEnabled())
            {
                log.debug("code for " + capsule + " doesnt exists in rep");
            }

            // The capsule is parked before code is requested. If the code arrived first, codeExist
            // would find nothing waiting for it.
            synchronized (capsulesWaitingForCode)
            {
                capsulesWaitingForCode.add(capsule);
            }

            kernel.getRepository().tryToSendNextRequestForApp(capsule);
        }
    }

    /**
     * Vlozi kapsuli do behu
     *
     * Podle FIFO laci kapsuly a podle scheduleru pousti a stopuje
     */
    private void scheduleCapsule()
    {
        // Holds capsulesLock for the whole pass, including the interpreter calls.
        synchronized (capsulesLock)
        {
            try
            {
                // cekame, pokud neexistuje kapsule pripravena pro beh
                while (waitingCapsules.size() <= 0)
                    capsulesLock.wait();

                // Waiting capsules are taken in FIFO order.
                Process process = waitingCapsules.poll();

                IInterpreter interpreter =
                        interpretManager.getInterpreter(process.getCodePackage());

                // terminate() may hand back a process it stopped. That process goes to the tail of
                // waitingCapsules, so a capsule can be cycled several times before it finishes.
                Process terminate = interpreter.terminate();
                if (terminate != null)
                {
                    // ukonceny proces vratime do waiting
                    runningCapsules.remove(terminate);
                    waitingCapsules.add(terminate);
                }

                // pridame do running
                runningCapsules.add(process);
                
                // inkrementujeme stats
                capsulesStartedCount++;
                
                if (log.isDebugEnabled())
                {
                    log.debug("capsule added in running&waiting: " + process.getCodePackage().getPkgName() +
                            ", size r=" + runningCapsules.size() + ", w=" + waitingCapsules.size() +
                            ", started sum=" + capsulesStartedCount);
                }

                // spustime jej
                interpreter.runProcess(process);
            }
            catch (InterruptedException e)
            {
                log.error(e);
            }
        }
    }

    /**
     * Vlozi aplikaci do behu
     *
     * Podle FIFO laci aplikace a podle scheduleru pousti a stopuje
     */
    private void scheduleApplication()
    {
        // Holds applicationsLock for the whole pass. runApplication, getProcess and
        // intepretingEnded block until the pass ends.
        synchronized (applicationsLock)
        {
            try
            {
                // cekame, pokud neexistuje aplikace pripravena pro beh
                while (waitingApplications.size() <= 0)
                    applicationsLock.wait();

                Process process = null;
                Process pickedProcess = null;
                Process processFound = null;

                boolean inWaiting = false;
                Iterator<Process> iterator = null;
                // Taken once, so every running process in this pass is measured against the same
                // instant.
                long currentTime = System.currentTimeMillis();

                // tady zjistujeme jaky proces v RA ma nejvyssi prioritu + zjistuje jak
                // jiz dlouho bezi
                iterator = runningApplications.iterator();

                // Finds the running process with the lowest priority number. FINISHED entries are
                // removed on the way.
                while (iterator.hasNext())
                {
                    process = iterator.next();
                    if (process.getState() == Process.State.FINISHED)
                    {
                        // dokonceny proces odebereme z RA
                        iterator.remove();
                        continue;
                    }

                    // Elapsed time since the last start. For example, a start at 1000 ms and a
                    // pass at 1150 ms record 150.
                    process.setLastUsedQuantum(currentTime - process.getStartInterpretingAt());
                    if (pickedProcess == null)
                    {
                        pickedProcess = process;
                        continue;
                    }

                    // The comparison is strict, so on a tie the process met earlier stays picked.
                    if (pickedProcess.getPriorityNumber() > process.getPriorityNumber())
                    {
                        pickedProcess = process;
                    }
                }

                // tady zjistujeme, jestli nejaky proces v WA nezaslouzi vice pridelu na procesor
                iterator = waitingApplications.iterator();
                // The waiting-process quantum is halved with an unsigned shift on every pass, for
                // example 150 to 75 to 37. It therefore decays toward zero while the process
                // waits.
                while (iterator.hasNext())
                {
                    // zisk dalsiho aplikacniho procesu
                    process = iterator.next();

                    // pouzite kvantum cekajiciho procesu se snizi na polovinu
                    process.setLastUsedQuantum(process.getLastUsedQuantum() >>> 1);

                    // When nothing is running, the first waiting process is picked whatever its
                    // state.
                    if (pickedProcess == null)
                    {
                        pickedProcess = process;
                        inWaiting = true;
                    }
                    else
                    {
                        // A waiting process replaces the current pick only if its priority number
                        // is lower and it is STOPPED or READY_TO_RUN.
                        if (pickedProcess.getPriorityNumber() > process.getPriorityNumber())
                        {
                            switch (process.getState())
                            {
                                case STOPPED:
                                case READY_TO_RUN:
                                {
                                    // vybereme jen proces schopny behu
                                    pickedProcess = process;
                                    inWaiting = true;
                                    break;
                                }
                                default:
                                {
                                    break;
                                }
                            }
                        }
                    }
                }

                // If the best candidate is already running, this pass changes nothing.
                if (pickedProcess != null && inWaiting)
                {
                    // odebereme ze seznamu cekajicich
                    waitingApplications.remove(pickedProcess);
                    IInterpreter interpreter =
                            interpretManager.getInterpreter(pickedProcess.getCodePackage());

                    // The preempted process is marked STOPPED and requeued. It competes again on
                    // the next pass with a halved quantum.
                    processFound = interpreter.terminate();
                    if (processFound != null)
                    {
                        // ukonceny proces zastavime a vratime do WA
                        processFound.setState(Process.State.STOPPED);
                        runningApplications.remove(processFound);
                        waitingApplications.add(processFound);
                    }

                    // pridame do RA
                    pickedProcess.setState(Process.State.READY_TO_RUN);
                    // Resetting the start time makes the next pass's elapsed-time measurement
                    // begin at this point.
                    pickedProcess.setStartInterpretingAt(System.currentTimeMillis());
                    runningApplications.add(pickedProcess);
                    
                    // inkrementujeme stats
                    appStartedCount++;
                    
                    if (log.isDebugEnabled())
                    {
                        log.debug("app added in running&waiting: " + 
                                pickedProcess.getCodePackage().getPkgName() + ", size r=" + runningApplications.size() +
                                ", w=" + waitingApplications.size() + ", started sum=" + appStartedCount);
                    }

                    interpreter.runProcess(pickedProcess);
                }
            }
            catch (InterruptedException e)
            {
                log.error(e);
            }
        }
    }

    /**
     * Spusti aplikaci
     *
     * @param appIdent identifikace aplikace
     * @param attr argumenty aplikace
     * @param priority priorita aplikace
     * @param appId id rodicovskeho procesu
     * @param pkg aplikacni balicek
     */
    @Override
    public Guid runApplication(CodePkgIdent appIdent, String[] attr,
            Process.PriorityClass priority, Guid appId, CodePackage pkg) throws ExecuteException
    {
        // The lock is held during setup, so the process enters waitingApplications fully
        // initialised. The closing notifyAll also wakes waitForApplication callers, which re-check
        // and go on waiting.
        synchronized (applicationsLock)
        {
            // Process zaobaluje Aplikacni Proces (AP), tj sada jeste ne beziciho
            ProcessApplication ea = new ProcessApplication(kernel);

            // TODO: overit -> nutnost Guid (ident) + AppIdent ?!?
            if (priority == null)
                priority = Process.PriorityClass.NORMAL;

            // inicializace procesu
            // TODO: tady to chce udelat tovarnu nebo co
            ea.setPriorityClass(priority);
            // The priority class selects the base quantum in milliseconds. For example, HIGH gives
            // 200 and any class not listed gives 100.
            switch (priority)
            {
                case LOW:
                {
                    ea.setBasePriority(LOW_PRIORITY_QUANTUM);
                    break;
                }
                case HIGH:
                {
                    ea.setBasePriority(HIGT_PRIORITY_QUANTUM);
                    break;
                }
                case REAL_TIME:
                {
                    ea.setBasePriority(REAL_TIME_PRIORITY_QUANTUM);
                    break;
                }
                default:
                {
                    ea.setBasePriority(NORMAL_PRIORITY_QUANTUM);
                    break;
                }
            }

            ea.setId(Guid.randomGuid());
            ea.setArgs(attr);
            ea.setCodePackage(pkg);
            ea.setState(Process.State.READY_TO_RUN);
            ea.setParent(appId);

            // Owner and console are copied only when the parent is found in the application
            // queues. Otherwise they stay unset.
            if (appId != null)
            {
                Process parent = getProcess(appId);
                if (parent != null)
                {
                    ea.setOwner(parent.getOwner());
                    ea.setConsole(parent.getConsole());
                }
            }

            // virtualni aplikace je v tuto chvili pridana do WA
            waitingApplications.add(ea);

            // probudime planovac aplikaci
            applicationsLock.notifyAll();

            // Each call produces a fresh random id. Callers use it with waitForApplication or
            // getProcess.
            return ea.getId();
        }
    }

    /**
     * Spusti aplikaci - overloading
     *
     * @param appIdent identifikace aplikace
     * @param attr argumenty aplikace
     * @param priority priorita aplikace
     * @param appId id rodicovskeho procesu
     * @exception ExecuteException pokud nelze ziskat aplikacni balicek
     */
    @Override
    public Guid runApplication(CodePkgIdent appIdent, String[] attr,
            Process.PriorityClass priority, Guid appId) throws ExecuteException
    {
        // ziskat a predat objekt package
        try
        {
            // The package is looked up outside applicationsLock. An AplPkgException carries only
            // its message over into ExecuteException.
            CodePackage pkg = codeRepository.getCodePkg(appIdent);
            return runApplication(appIdent, attr, priority, appId, pkg);
        }
        catch (AplPkgException e)
        {
            throw new ExecuteException(e.getMessage());
        }
    }

    /**
     * Vstoupi do pozice cekani na ukonceni aplikace
     *
     * @param caller volajici aplikace
     * @param applId id aplikaci, na ktere se ceka
     * @exception InterruptedException
     */
    @Override
    public void waitForApplication(Guid caller, Collection<Guid> applId)
            throws InterruptedException
    {
        // Returns once none of the given ids is found in either application queue. An empty
        // collection returns at once. FINISHED processes still count until a pass or
        // intepretingEnded removes them.
        synchronized (applicationsLock)
        {
            Process p = null;
            boolean foundIt = true;
            while (true)
            {
                foundIt = true;
                for (Guid id : applId)
                {
                    // getProcess takes applicationsLock again. Java monitors are reentrant, so
                    // this does not block.
                    p = getProcess(id);
                    if (p != null)
                    {
                        foundIt = false;
                        break;
                    }
                }

                if (foundIt)
                    break;
                else
                    applicationsLock.wait();
            }
        }
    }

    /**
     * Tato metoda je volana Interpreterem a signalizuje, ze proces dobehl do konce
     *
     * Proces je presunut z fronty pro bezici aplikace/kapsule
     * @param process ukonceny proces
     */
    @Override
    public void intepretingEnded(Process process)
    {
        // Only ProcessCapsule and ProcessApplication are removed from queues. Every type then
        // releases its package protection, which requires process.codePackage to be non-null.
        if (process instanceof ProcessCapsule)
        {
            synchronized (capsulesLock)
            {
                // A process is removed from both queues because terminate() may have moved it back
                // to waiting.
                runningCapsules.remove(process);
                waitingCapsules.remove(process);
                capsulesFinishedCount++;
                
                if (log.isDebugEnabled())
                    log.debug("capsule removed from running&waiting: " + 
                        process.getCodePackage().getPkgName() + ", size r=" + runningCapsules.size() +
                        ", size w=" + waitingCapsules.size() + ", finished sum=" + capsulesFinishedCount);

                // Wakes the preparation thread blocked on capacity and scheduleCapsule.
                capsulesLock.notifyAll();
            }
        }
        else if (process instanceof ProcessApplication)
        {
            synchronized (applicationsLock)
            {
                runningApplications.remove(process);
                waitingApplications.remove(process);
                appFinishedCount++;
                
                if (log.isDebugEnabled())
                    log.debug("app removed from running: " + process.getCodePackage().getPkgName()
                    + " , size r=" + runningApplications.size() + ", size w=" + waitingApplications.size() +
                    ", finished sum=" + appFinishedCount);
                
                // Wakes scheduleApplication and any waitForApplication callers so they re-check.
                applicationsLock.notifyAll();
            }
        }
        
        // v repository uz nebudeme chranit aplikacni balik
        kernel.getRepository().
                dontProtectAppFromDeleteAnyLonger(process.codePackage.getPkgIdentification());
        
        // pokusime se o dalsi zadost aplikacniho balicku, kdyz jeden skonci
        kernel.getRepository().tryToSendNextRequestForApp();
    }

    /**
     * Vrati objekt Process dle zadaneho id
     *
     * @param ident id aplikace
     * @return nalezeny proces nebo null
     */
    @Override
    public Process getProcess(Guid ident)
    {
        // Running applications are searched before waiting ones. The first match by id is
        // returned.
        synchronized (applicationsLock)
        {
            Process process = null;
            for (Iterator<Process> iterator = runningApplications.iterator(); iterator.hasNext();)
            {
                process = iterator.next();
                if (process.getId().equals(ident))
                    return process;
            }

            for (Iterator<Process> iterator = waitingApplications.iterator(); iterator.hasNext();)
            {
                process = iterator.next();
                if (process.getId().equals(ident))
                    return process;
            }

            return null;
        }
    }

    /**
     * Vrati objekt Process dle zadaneho identu aplikace
     *
     * @param processCode ident aplikace
     * @return procesy s danym kodem
     */
    @Override
    public Collection<Process> getProcess(CodePkgIdent processCode)
    {
    	// The result is a new list filled under the lock, so callers can iterate it without
    	// holding applicationsLock.
    	Collection<Process> matchingProcess = new LinkedList<Process>();
    	
        synchronized (applicationsLock)
        {
            for(Process p : runningApplications)
            {
            	if(p.getCodePackage().getPkgIdentification().equals(processCode))
            		matchingProcess.add(p);
            }
            
            for(Process p : waitingApplications)
            {
            	if(p.getCodePackage().getPkgIdentification().equals(processCode))
            		matchingProcess.add(p);
            }
        }
        
        return matchingProcess;
    }

    /**
     * Signalizuje, ze kod s danym identem je k dispozici.
     *
     * Kapsule cekajici na tento kod jsou presunuty do capsulesWeHaveCodeFor
     * a vlakno pro pripravu kapsuli je probuzeno.
     *
     * @param codeIdent
     */
    @Override
    public void codeExist(CodePkgIdent codeIdent)
    {
        // Matching capsules are moved in two steps, each under its own monitor. Both monitors are
        // never held together.
        Collection<TransmitCapsule> capsulesWeJustGotCodeFor = new LinkedList<TransmitCapsule>();
        synchronized (capsulesWaitingForCode)
        {
            for (Iterator<TransmitCapsule> iterator = capsulesWaitingForCode.iterator();
                    iterator.hasNext();)
            {
                TransmitCapsule transmitCapsule = iterator.next();
                if (transmitCapsule.getHash().equals(codeIdent))
                {
                    iterator.remove();
                    capsulesWeJustGotCodeFor.add(transmitCapsule);
                    
                    if (log.isDebugEnabled())
                        log.debug("got code for " + transmitCapsule);
                }
            }
        }
        
        boolean changed = false;
        
        synchronized (capsulesWeHaveCodeFor)
        {
            changed = capsulesWeHaveCodeFor.addAll(capsulesWeJustGotCodeFor);
        }
        
        // A RUNNABLE preparation thread reaches the capsulesWeHaveCodeFor check on its own. The
        // interrupt is sent only when it is blocked or waiting.
        if(changed && capsulesPreparationThread.getState() != Thread.State.RUNNABLE)
        	capsulesPreparationThread.interrupt();
    }

    public InterpretManager getInterpretManager()
    {
        return interpretManager;
    }

    public void setInterpretManager(InterpretManager interpretManager)
    {
        this.interpretManager = interpretManager;
    }

    public IncomingQueue getIncomingQueue()
    {
        return incomingQueue;
    }

    public void setIncomingQueue(IncomingQueue incomingQueue)
    {
        this.incomingQueue = incomingQueue;
    }

    /**
     * Returns the live queue, not a copy. The scheduler threads change it under capsulesLock.
     */
    public Queue<Process> getRunningCapsules()
    {
        return runningCapsules;
    }

    /**
     * Returns the live queue, not a copy. The scheduler threads change it under applicationsLock.
     */
    public Queue<Process> getRunningApplications()
    {
        return runningApplications;
    }

    public Queue<Process> getWaitingApplications()
    {
        return waitingApplications;
    }

    public Queue<Process> getWaitingCapsules()
    {
        return waitingCapsules;
    }

    public Kernel getKernel()
    {
        return kernel;
    }

    public void setKernel(Kernel kernel)
    {
        this.kernel = kernel;
    }

    /**
     * Replaces the queue object that the running scheduler threads use from then on.
     */
    public void setRunningCapsules(Queue<Process> runningCapsules)
    {
        this.runningCapsules = runningCapsules;
    }

    public void setWaitingApplications(Queue<Process> waitingApplications)
    {
        this.waitingApplications = waitingApplications;
    }

    public void setRunningApplications(Queue<Process> runningApplications)
    {
        this.runningApplications = runningApplications;
    }

    public void setWaitingCapsules(Queue<Process> waitingCapsules)
    {
        this.waitingCapsules = waitingCapsules;
    }

    @Override
    public Guid runSpecialProcess(ProcessApplication process, CodePackage code) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public IInfoAPI getInfo()
    {
        throw new UnsupportedOperationException("Not supported");
    }
}
