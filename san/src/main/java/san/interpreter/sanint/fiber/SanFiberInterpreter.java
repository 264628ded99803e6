/*
 * Runs one interpreter thread per CPU index, and each thread interprets one scheduled process at a
 * time. Other threads assign a process with runProcess or withdraw it with terminate; both write
 * scheduledProcess under interpreterSleepCondition and wake the loop. On each pass the loop reads
 * the schedule, hands off the previous process, and then starts or steps the current one. A
 * process with no interpreting context is started by building a ClassManager and running its entry
 * method; otherwise up to ten bytecode steps run per pass. The nowInterpreted flag marks the
 * interpreter that holds a process, and a new holder spins until the flag has been cleared.
 */
package san.interpreter.sanint.fiber;

import org.apache.log4j.Logger;

import san.applicationRepository.SanCodePkg;
import san.core.IApplicationAPI;
import san.core.ICapsuleAPI;
import san.core.Kernel;
import san.core.Process;
import san.core.Process.State;
import san.core.ProcessApplication;
import san.core.ProcessCapsule;
import san.core.fiber.log.FiberLoggerFactory;
import san.core.fiber.log.FiberUncaughtExceptionHandler;
import san.data.TransmitCapsule;
import san.interpreter.IInterpreter;
import san.interpreter.InterpretManager;
import san.interpreter.sanint.classLoading.ClassManager;
import san.interpreter.sanint.classLoading.HardReference;
import san.interpreter.sanint.classLoading.Reference;
import san.interpreter.sanint.fiber.call.ISpecialCall;
import san.interpreter.sanint.fiber.call.ReceiveDataCall;
import san.interpreter.sanint.fiber.call.RendezVousCall;

public class SanFiberInterpreter implements IInterpreter, Runnable {
	
	private static final Logger logger = FiberLoggerFactory.getInterpreterLogger();
	
	private final InterpretManager interpretManager;
	private final Kernel kernel;
	/**
	 * Used in the thread name and log lines, and passed to the per-thread
	 * FiberInterpreterBytecode.
	 */
	private final int cpuIndex;
	
	/**
	 * Monitor that guards writes to the schedule and scheduleChanged, and on which the run loop
	 * sleeps.
	 */
	private final Object interpreterSleepCondition;
	/**
	 * Volatile so that terminate, getProcess and isInterpreting can read it outside the lock.
	 */
	private volatile Process scheduledProcess;
	/** Set when the schedule or running changes, cleared when the run loop reads the schedule. */
	private boolean scheduleChanged;
	
	private volatile boolean running;
	/**
	 * Written and read only on the interpreter's own thread, by haltInterpreter and the run loop.
	 */
	private boolean releaseProcess;

	/**
	 * Creates and starts one thread for each index from 0 to cpuCount - 1; a cpuCount of 0 returns
	 * an empty array and starts nothing.
	 */
	public static SanFiberInterpreter[] startInterpreters (InterpretManager interpretManager, Kernel kernel, int cpuCount) {
		SanFiberInterpreter[] sanFiberInterpreterArray = new SanFiberInterpreter[cpuCount];

		for (int cpuIndex = 0; cpuIndex < cpuCount; cpuIndex++) {
			sanFiberInterpreterArray[cpuIndex] = new SanFiberInterpreter(interpretManager, kernel, cpuIndex);
			Thread thread = new Thread(sanFiberInterpreterArray[cpuIndex]);
			thread.setName(String.format("San fiber interpreter thread %d", cpuIndex));
			thread.setUncaughtExceptionHandler(new FiberUncaughtExceptionHandler(logger));
			thread.start();
			if (logger.isDebugEnabled())//DEBUG
				logger.debug(String.format("    INT %d - interpreter thread started", cpuIndex));
		}
		
		return sanFiberInterpreterArray;
	}

	public SanFiberInterpreter(InterpretManager interpretManager, Kernel kernel, int cpuIndex) {
		this.interpretManager = interpretManager;
		this.kernel = kernel;
		this.cpuIndex = cpuIndex;
		this.interpreterSleepCondition = new Object();
		this.scheduledProcess = null;
		this.running = true;
		this.releaseProcess = false;
	}
	
	/**
	 * running is cleared before the wake-up so the woken loop fails its while test and exits.
	 * Setting scheduleChanged keeps haltInterpreter from starting a wait that would miss this
	 * notify. The current pass still finishes first.
	 */
	public void stopThread() {
		running = false;
		synchronized (interpreterSleepCondition) {
			scheduleChanged = true;
			interpreterSleepCondition.notify();
		}
	}
	
	public int getCpuIndex() {
		return cpuIndex;
	}
	
	@Override
	public void runProcess(Process process) {
		synchronized (interpreterSleepCondition) {
			// Overwrites any earlier assignment; the loop acts on whichever process is scheduled
			// when it next reads the schedule.
			scheduledProcess = process;
			scheduleChanged = true;
			interpreterSleepCondition.notify();
		}
	}

	@Override
	public Process terminate() {
		// Returns the process that was scheduled, which may still be in mid-pass. The loop later
		// sets it back to READY_TO_RUN and clears its flag once it sees the change.
		Process process = scheduledProcess;
		synchronized (interpreterSleepCondition) {
			scheduledProcess = null;
			scheduleChanged = true;
			interpreterSleepCondition.notify();
		}
		return process;
	}

	@Override
	public Process getProcess() {
		// The notify wakes a sleeping loop so it re-reads the schedule; the value returned is read
		// after the lock is released.
		synchronized (interpreterSleepCondition) {
			interpreterSleepCondition.notify();
		}
		return scheduledProcess;
	}
	
	@Override
	public boolean isInterpreting() {
		synchronized (interpreterSleepCondition) {
			interpreterSleepCondition.notify();
		}
		return scheduledProcess != null;
	}
	
	/**
	 * A process no longer RUNNING is marked for release, so the next pass clears its
	 * nowInterpreted flag and other interpreters can take it. There is no wait when the schedule
	 * changed since the run loop read it. The wait is not in a loop: any notify or interrupt
	 * resumes the run loop, which re-evaluates everything.
	 */
	private void haltInterpreter(Process process) {
		if (process != null) {
			interpretManager.interpretingEnded(process);
			if (process.getState() != State.RUNNING)
				releaseProcess = true;
		}
		synchronized (interpreterSleepCondition) {
			try {
				if (!scheduleChanged)
					interpreterSleepCondition.wait();
			} catch (InterruptedException e) {}
		}
	}

	@Override
	public void run() {
		FiberInterpreterBytecode fiberInterpreterBytecode = new FiberInterpreterBytecode(cpuIndex);
		// The process this thread currently holds, with its nowInterpreted flag set by this
		// thread, or null if it holds none.
		Process process = null;
		while (running) {
			
			// Clears the flag so that another interpreter spinning on this process can take it.
			// Because process becomes null, a schedule that still names the same process counts as
			// a change below, and its state is checked again before it runs.
			if (releaseProcess) {
				releaseProcess = false;
				if (process != null) {
					process.setNowInterpreted(false);
					if (logger.isDebugEnabled())//DEBUG
						logger.debug(String.format("    INT %d - leave,    %s", cpuIndex, process.getDebugInfo()));
					process = null;
				}
			}
			Process nextProcess;
			// scheduleChanged is cleared together with the read. A runProcess or terminate that
			// comes after this sets it again, so the next haltInterpreter does not sleep through
			// it.
			synchronized (interpreterSleepCondition) {
				nextProcess = scheduledProcess;
				scheduleChanged = false;
			}
			// Compares references, so rescheduling the object that is already held does not count
			// as a change.
			if (nextProcess != process) {
				if (process != null) {
					// Only RUNNING is demoted; a process that is BLOCKED, FINISHED and so on keeps
					// its state.
					if (process.getState() == State.RUNNING)
						process.setState(State.READY_TO_RUN);
					process.setNowInterpreted(false);
					if (logger.isDebugEnabled())//DEBUG
						logger.debug(String.format("    INT %d - leave,    %s", cpuIndex, process.getDebugInfo()));
				}
				process = nextProcess;
				if (process == null) {
					haltInterpreter(process);
					continue;
				}
				// busy-wait until another interpreter has released the process
				while (process.isNowInterpreted()) {
					
				}
				// While we waited, the process may have blocked or finished; then it is not run,
				// and as this interpreter never took it, its flag is not this interpreter's to clear.
				if (process.getState() != State.READY_TO_RUN) {
					// Reported to the manager as ended even though this interpreter never stepped
					// it.
					interpretManager.interpretingEnded(process);
					process = null;
					haltInterpreter(process);
					continue;
				}
				// State and flag are set before any step; the flag is what other interpreters spin
				// on.
				process.setState(State.RUNNING);
				process.setNowInterpreted(true);
				// Only a process that has already started is logged as continuing; the first start
				// is logged after startProcess.
				if (process.getInterpretingContext() != null && logger.isDebugEnabled())//DEBUG
					logger.debug(String.format("    INT %d - continue, %s", cpuIndex, process.getDebugInfo()));
			}
			
			// Checked again on every pass because a step, another thread or the catch below can
			// leave the process in another state.
			if (process != null && process.getState() == State.RUNNING) {
				try {
					// A null context means the process has not started yet. The starting pass
					// makes no oneStep call, and stepping begins on a later pass.
					if (process.getInterpretingContext() == null) {
						switch (process.getType()) {
						case APPLICATION:
						case CAPSULE:
							startProcess(process);
							break;
						case SPECIAL_CALL:
							startSpecialProcess(process);
							break;
						}
						if (logger.isDebugEnabled())//DEBUG
							logger.debug(String.format("    INT %d - start,    %s", cpuIndex, process.getDebugInfo()));
					} else {
						// At most ten steps per pass, then the loop re-reads the schedule, so a
						// reschedule or terminate takes effect within ten steps. A process needing
						// 25 steps takes three passes of 10, 10 and 5 if nothing changes.
						for (int i = 0; i < 10; i++) {
							boolean moreToInterpret = fiberInterpreterBytecode.oneStep(process);
							// When oneStep returns false nothing is left to run, so the process is
							// marked FINISHED and cleaned up before the state check ends the pass.
							if (!moreToInterpret) {
								process.setState(State.FINISHED);
								endProcess(process);
							}
							if (process.getState() != State.RUNNING) {
								interpretManager.interpretingEnded(process);
								break;
							}
						}
						if (logger.isDebugEnabled()) {
							switch (process.getState()) {
							case FINISHED:
								logger.debug(String.format("    INT %d - finished, %s", cpuIndex, process.getDebugInfo()));
								break;
							case STOPPED:
								logger.debug(String.format("    INT %d - stopped,  %s", cpuIndex, process.getDebugInfo()));
								break;
							case BLOCKED:
								logger.debug(String.format("    INT %d - blocked,  %s", cpuIndex, process.getDebugInfo()));
								break;
							case ASLEEP:
								logger.debug(String.format("    INT %d - asleep,   %s", cpuIndex, process.getDebugInfo()));
								break;
							}
						}
					}
				} catch (Exception e) {
					// Any exception from starting or stepping stops the process, runs its cleanup
					// and logs a warning, but the thread keeps running. On the next pass the
					// STOPPED process goes to haltInterpreter and is released.
					if (process != null) {
						process.setState(State.STOPPED);
						endProcess(process);
						interpretManager.interpretingEnded(process);
						if (logger.isDebugEnabled())//DEBUG
							logger.debug(String.format("    INT %d - stopped,  %s", cpuIndex, process.getDebugInfo()));
						logger.warn(String.format("Exception occurred while interpreting in INT %d%nProcess: %s", cpuIndex, process.getDebugInfo()), e);
					}
				}
			} else
				haltInterpreter(process);
		}
	}

	/**
	 * The entry object's constructor runs first. An application's entry method gets args, process
	 * and id, and its reference is registered only after runMethod returns; a capsule's gets just
	 * the process.
	 */
	private void startProcess(Process process) throws Exception {
		SanCodePkg sanCodePackage = (SanCodePkg) process.getCodePackage();
		ClassManager classManager = new ClassManager(sanCodePackage, process);
		// The context is attached before Init, so from here on the loop treats the process as
		// started even if Init or the entry method throws.
		process.setInterpretingContext(new FiberInterpretingContext(classManager));
		classManager.Init();
		if (process instanceof IApplicationAPI) {
			// The entry class name comes from a manifest property of the code package.
			String mainClass = sanCodePackage.getManifestPropertyValue("Application-Main-Class");
			Reference reference = classManager.createReference(mainClass);
			classManager.runConstructor((HardReference) reference);
			String[] attributes = ((ProcessApplication) process).getArgs();
			classManager.runMethod(mainClass, process.getMainMethodName(), process.getMainMethodDescriptor(), new Object[] {attributes, process, process.getId()}, reference, false);
			interpretManager.addRunningApplication(process.getId(), reference);
		} else if (process instanceof ICapsuleAPI) {
			String mainClass = sanCodePackage.getManifestPropertyValue("Capsule-Main-Class");
			Reference reference = classManager.createReference(mainClass);
			classManager.runConstructor((HardReference) reference);
			classManager.runMethod(mainClass, process.getMainMethodName(), process.getMainMethodDescriptor(), new Object[] {process}, reference, false);
		}
	}

	/**
	 * Starts a SPECIAL_CALL process by running a method on an object that already exists instead
	 * of constructing one. For RECEIVE_DATA the target is the reference that the receiving
	 * application registered in startProcess, looked up by receiver id, and the method gets the
	 * sender id, the data and the process. For RENDEZ_VOUS the reference is carried by the call,
	 * and the method gets the entry name and parameter. Any other type, or a missing reference,
	 * throws InterpretingException, which the run loop turns into a STOPPED process.
	 */
	private void startSpecialProcess(Process process) throws Exception {
		ISpecialCall specialCall = process.getSpecialCall();
		if (specialCall.getType() == san.interpreter.sanint.fiber.call.ISpecialCall.Type.RECEIVE_DATA) {
			ReceiveDataCall receiveDataCall = (ReceiveDataCall) specialCall;
			SanCodePkg sanCodePackage = (SanCodePkg) process.getCodePackage();
			ClassManager classManager = new ClassManager(sanCodePackage, process);
			Reference reference = interpretManager.getRunningApplication(receiveDataCall.getReceiverId());
			// Null when no application with that id is registered, for example one that has not
			// reached addRunningApplication or one that endProcess has already removed.
			if (reference == null)
				throw new InterpretingException("External reference for special call is null");
			// The lookup is checked before the context is set, so a failed lookup leaves the
			// context null.
			process.setInterpretingContext(new FiberInterpretingContext(classManager));
			classManager.Init();
			// The class whose method runs is taken from the target reference, not from a manifest
			// property.
			classManager.runMethod(reference.getClassInfo().getName(), process.getMainMethodName(), process.getMainMethodDescriptor(), new Object[] {receiveDataCall.getSenderId(), receiveDataCall.getTransmitData(), process}, reference, false);
		} else if (specialCall.getType() == san.interpreter.sanint.fiber.call.ISpecialCall.Type.RENDEZ_VOUS) {
			RendezVousCall randevousCall = (RendezVousCall) specialCall;
			SanCodePkg sanCodePackage = (SanCodePkg) process.getCodePackage();
			ClassManager classManager = new ClassManager(sanCodePackage, process);
			Reference reference = randevousCall.getReference();
			if (reference == null)
				throw new InterpretingException("External reference for special call is null");
			process.setInterpretingContext(new FiberInterpretingContext(classManager));
			classManager.Init();
			classManager.runMethod(reference.getClassInfo().getName(), process.getMainMethodName(), process.getMainMethodDescriptor(), new Object[] {randevousCall.getEntryName(), randevousCall.getEntryParameter()}, reference, false);
		} else {
			throw new InterpretingException("Unsupported special call");
		}
	}

	/**
	 * Removing an application makes later RECEIVE_DATA calls to it fail; a capsule is passed to the
	 * kernel with its over and prev links cleared; a rendezvous entry's result, null if it failed,
	 * goes to its call.
	 */
	private void endProcess(Process process) {
		switch (process.getType()) {
		case APPLICATION:
			interpretManager.removeRunningApplication(process.getId());
			break;
		case CAPSULE:
			ProcessCapsule processCapsule = (ProcessCapsule) process;
			// Without this flag the capsule is not sent anywhere.
			if (processCapsule.isSendCapsuleOnExit()) {
				TransmitCapsule transmitCapsule = processCapsule.getCapsule();
				transmitCapsule.setOver(null);
				transmitCapsule.setPrev(null);
				kernel.sendCapsule(transmitCapsule);
			}
			break;
		case SPECIAL_CALL:
			// A RECEIVE_DATA call needs no cleanup here; only a rendezvous passes a result back
			// through its entry call.
			if (process.getSpecialCall() instanceof RendezVousCall) {
				((RendezVousCall) process.getSpecialCall()).getEntryCall().setResult(process.getReturnValue());
			}
			break;
		}
	}
}
