package san.interpreter.sanint.interpreter;

import java.util.LinkedList;
import java.util.Queue;

import org.apache.log4j.Logger;

import san.applicationRepository.SanCodePkg;
import san.core.IApplicationAPI;
import san.core.ICapsuleAPI;
import san.core.Kernel;
import san.core.ProcessApplication;
import san.core.ProcessCapsule;
import san.data.TransmitCapsule;
import san.interpreter.IInterpreter;
import san.interpreter.InterpretManager;
import san.interpreter.sanint.classLoading.ClassManager;
import san.interpreter.sanint.classLoading.Reference;
import san.interpreter.sanint.classLoading.SoftReference;
import san.localization.Localization;
import san.logging.ILogger;
import san.logging.LoggerFactory;

/**
 * Interpret processes
 * 
 */
@Deprecated
public class SanInterpreter extends Thread implements IInterpreter {

	static private final transient Logger log = Logger.getLogger(SanInterpreter.class);
	
	private InterpretManager interpretManager;
	private Queue<TransmitCapsule> data;
	
	/**
	 * Capacities are in bytes: a 1024-byte stack and 64 bytes of locals, which is 16 int slots.
	 */
	public static final int STACK_CAPACITY = 1024;
	public static final int LOCAL_VAR_CAPACITY = 64;
	public static final int REFERENCES_CAPACITY = 64;
	public static final int MAX_REPEAT_COUNT = 1000;
	
	//!!!May cause problem on large arrays/strings, must watch for it
	
	
	
	References references = new References(REFERENCES_CAPACITY);
	InterpreterStack stack = new InterpreterStack(STACK_CAPACITY);
	LocalVars localVars = new LocalVars(LOCAL_VAR_CAPACITY);
	
	/**
	 * Process to interpret
	 */
	private san.core.Process executed = null;
	private String [] attributes;
	/**
	 * True if this interpreter is running
	 */
	private boolean running = false;
	
	private Kernel kernel;
	
	/**
	 * Constructor for SaNInterpreter, interpreter for sanProcess processes
	 * @param interpretManager 
	 * @param kernel 
	 */
	public SanInterpreter(InterpretManager interpretManager, Kernel kernel)
	{
		this.interpretManager = interpretManager;
		this.kernel = kernel;
		
		//This is pipe io for passing capsule to running process
		data = new LinkedList<TransmitCapsule>();
	}

	/**
	 * Executes the main method of a given class.
	 * 
	 * 
	 * 
	 * @param codePackage         code package which should be started to
	 *                            execute
	 * @param mainClassWithMethod class in which the execution should be started
	 *                            by invoking its <code>main</code> method.
	 */
	private void interpretExecution(SanCodePkg codePackage, String mainClassWithMethod) {

		try {
			// Each execution gets its own ClassManager.
			ClassManager cman = new ClassManager(codePackage, executed);

			// Create reference
			new SoftReference(executed, cman);

			//Now we have main class that is loaded so lets create object 
			Reference thisRef = cman.createReference(mainClassWithMethod);
			
			// The application is registered with interpretManager before main runs, so it is known
			// for the whole run.
			if(executed instanceof IApplicationAPI) {
				interpretManager.addRunningApplication(executed.getId(), thisRef);	
				
				// The descriptor must match main(String[], IApplicationAPI, Guid) returning void,
				// in the same order as the argument array.
				cman.runMethod(
					mainClassWithMethod, 
					"main", 
					"([Ljava/lang/String;Lsan/core/IApplicationAPI;Lsan/ident/Guid;)V",
				    new Object[] { attributes, executed, executed.getId() }, 
					thisRef, 
					false
				);
			} else if(executed instanceof ICapsuleAPI) {				
				// A capsule main takes only the ICapsuleAPI.
				cman.runMethod(
					mainClassWithMethod, 
					"main", 
					"(Lsan/core/ICapsuleAPI;)V",
					new Object[] { executed },
					thisRef, 
					false
				);
			}

			if (log.isDebugEnabled()) {
				log.debug("OK");
			}
		} catch (Exception e) {
			// Exceptions end here, so run() still marks the process FINISHED after a failed
			// interpretation.
			e.printStackTrace();
			log.error(e);
		}
	}
	
	
	/**
	 * Run the process
	 */
	@Override
	public void run() {
		running = true;
		try {
			SanCodePkg codePackage = (SanCodePkg) executed.getCodePackage();
			
			if (executed instanceof ProcessApplication) {
				executed.setState(san.core.Process.State.RUNNING);
				
				ProcessApplication pa = (ProcessApplication) executed;

				// The main class name comes from the code package manifest.
				String mainClassWithMethod = codePackage.getManifestPropertyValue("Application-Main-Class");
				interpretExecution(codePackage, mainClassWithMethod);
				
				executed.setState(san.core.Process.State.FINISHED);
			}
			else if (executed instanceof ProcessCapsule) {
				executed.setState(san.core.Process.State.RUNNING);
				
				ProcessCapsule pc = (ProcessCapsule) executed;

				String mainClassWithMethod = codePackage.getManifestPropertyValue("Capsule-Main-Class");
				interpretExecution(codePackage, mainClassWithMethod);
				
				executed.setState(san.core.Process.State.FINISHED);
				
				//Send back capsule when process ends
				if(pc.isSendCapsuleOnExit()) {
					// The capsule is sent back only when the process asked for it on exit.
					TransmitCapsule tc = pc.getCapsule();
					tc.setOver(null);
					tc.setPrev(null);
					
					if (log.isDebugEnabled()) {
						log.debug("run(" + tc +")");
					}
					kernel.sendCapsule(tc);
				}	
			}
		} catch (Exception e) {
			LoggerFactory.createLogger().Log(Localization.getLocalization().getString("M000031") + " " + e, ILogger.LogType.ERROR);
			log.error(e);
		} finally {
			// Always reached, so the manager is notified even when interpretation throws.
			running = false;
			
			interpretManager.interpretingEnded(this);
		}
	}

	/**
	 * Sets capsule or application to execute
	 * @param executable
	 */
	@Override
	public void runProcess(san.core.Process executable) {
		// executed must be set before start, because run() reads it. Thread.start can be called
		// only once, so each instance runs one process.
		this.executed = executable;
		
		if (executable instanceof ProcessApplication) {
			ProcessApplication pa = (ProcessApplication)executable;
			this.attributes = pa.getArgs();
		}
		
		else if (executable instanceof ProcessCapsule) {
			ProcessCapsule pc = (ProcessCapsule)executable;
			data.add(pc.getCapsule());
		}
		//Run the executed process in separate thread
		this.start();
	}

	/**
	 * Terminates actually running process.
	 * @return program execution which was running before termination
	 */
	@Override
	public san.core.Process terminate() {
		// Only clears the flag and returns the process; returns null when not running.
		if (running) {

			running = false;

			return executed;
		}

		return null;
	}
	
	/**
	 * Return actually running process
	 * @return actually running process
	 */
	@Override
	public san.core.Process getProcess()
	{
		return executed;
	}
	
	/**
	 * Returns if this interpreter is running or not
	 * @return true if this interpreter is running
	 */
	@Override
	public boolean isInterpreting()
	{
		return running;
	}
}
