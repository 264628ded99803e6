package san.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import san.applicationRepository.CodePackage;
import san.console.IConsole;
import san.core.fiber.api.IConditionAPI;
import san.core.fiber.api.IInfoAPI;
import san.core.fiber.api.IInfoGetterAPI;
import san.core.fiber.api.IMonitorAPI;
import san.core.fiber.api.ISleepAPI;
import san.core.fiber.condition.ConditionRequest;
import san.core.fiber.monitor.MonitorRequest;
import san.ident.Guid;
import san.interpreter.IInterpretingContext;
import san.interpreter.sanint.fiber.call.ISpecialCall;
import san.security.SecurityMonitor;

/**
 * Base class for scheduled processes. The condition, monitor and sleep calls do not perform the
 * operation themselves. They record a request and switch state to BLOCKED or ASLEEP.
 */
public abstract class Process implements IConditionAPI, IMonitorAPI, ISleepAPI,
		IInfoGetterAPI {
	/**
	 * Subtracted from the priority number of a RUNNING process in getPriorityNumber.
	 */
	protected final static long ADVANTAGE_FOR_RUNNING = 10;
	
	public enum PriorityClass {
		LOW, NORMAL, HIGH, REAL_TIME
	}

	public enum State {
		RUNNING,
		READY_TO_RUN,
		STOPPED,
		ASLEEP,
		FINISHED,
		BLOCKED  // blocked state
	};

	public enum BlockedReason {
		JOIN,
		MONITOR,
		CONDITION,
		RENDEZVOUS
	};

	public enum Type {
		/**
		 * Build process as a result of external application to run.
		 */
		APPLICATION,
		/**
		 * Build process as a result of capsule injection.
		 */
		CAPSULE,
		/**
		 * Build process as a result of internal done-patterns
		 */
		SPECIAL_CALL
	}

	/**
	 * Current state of process
	 */
	protected volatile State state = State.READY_TO_RUN;
	
	/**
	 * Priority class of process
	 */
	protected PriorityClass priorityClass = PriorityClass.NORMAL;
	
	
	/**
	 * Code package of process
	 */
	protected CodePackage codePackage = null;
	
	/**
	 * Context for bearers interpreting
	 */
	protected IInterpretingContext executionContext = null;
	
	/**
	 * Local kernel
	 */
	protected Kernel kernel;
	
	/**
	 * Identifier of process
	 */
	protected Guid id = null;
	
	/**
	 * Identifier of parent:<br>
	 * 1. for processes with Application.Type - null<br>
	 * 2. for processes with Capsule.Type - parent is id of parent process
	 */
	private Guid parent = null;
	
	/**
	 * Assigned console or null if none assigned.
	 */
	protected IConsole console = null;
	
	/**
	 * Owner of process: anonymous by default or logged user
	 */
	private String Owner = "anonymous";
	
	/**
	 * Type of process: specified by constructor
	 */
	private final Type type;
	
	/**
	 * List used by JOIN call
	 */
	private final List<Guid> waitingForGuidList;

	/**
	 * Structure used by condition wait
	 */
	private final ConditionRequest conditionRequest;

	/**
	 * Structure used by monitor
	 */
	private final MonitorRequest monitorRequest;

	/**
	 * Main method name
	 */
	private volatile String mainMethodName;
	
	/**
	 * Main method descriptor
	 */
	private volatile String mainMethodDescriptor;
	
	/**
	 * Returned value by proces
	 */
	private volatile Object returnValue;
	
	/**
	 * Set to true when we have returned value from proces
	 */
	private volatile boolean returnValueSet;
	
	/**
	 * Set to true by CPU management when process is interpreted
	 */
	private volatile boolean nowInterpreted;
	
	/**
	 * Index of CPU on which process is
	 */
	private volatile int cpuIndex;
	
	/**
	 * Set to to special call while it exists
	 */
	private volatile ISpecialCall specialCall;
	
	/**
	 * Time of sleep (in milliseconds) while state == ASLEEP
	 */
	private volatile long sleepTime;
	
	/**
	 * Reason of block
	 */
	private volatile BlockedReason blockedReason;
	
	// Scheduling parameters of the process
	/**
	 * Time when process was moved into running state and then into active state
	 */
	private long startInterpretingAt;
	private long endedInterpretingAt;
	private long lastUsedQuantum;
	/**
	 * Inputs of getPriorityNumber.
	 */
	private long basePriority;
	private long nicePriority;

	/**
	 * Constructor
	 * @param kernel
	 * @param type
	 * @param mainMethodName
	 * @param mainMethodDescriptor
	 */
	public Process(Kernel kernel, Type type, String mainMethodName,
			String mainMethodDescriptor) {
		this.kernel = kernel;
		this.type = type;
		// The JOIN list and both request holders are created once and reused for every call of
		// this process.
		this.waitingForGuidList = new LinkedList<>();
		this.conditionRequest = new ConditionRequest();
		this.monitorRequest = new MonitorRequest();
		this.mainMethodName = mainMethodName;
		this.mainMethodDescriptor = mainMethodDescriptor;
		this.returnValue = null;
		this.returnValueSet = false;
		this.nowInterpreted = false;
		this.cpuIndex = 0;
		this.specialCall = null;
		this.sleepTime = 0;
		this.blockedReason = null;
	}

	/**
	 * @return process identifier
	 */
	public Guid getId() {
		return id;
	}

	/**
	 * @return package of process
	 */
	public CodePackage getCodePackage() {
		return codePackage;
	}

	/**
	 * @param codePackage to process
	 */
	public void setCodePackage(CodePackage codePackage) {
		this.codePackage = codePackage;
	}

	/**
	 * @return execution context of process
	 */
	public IInterpretingContext getInterpretingContext() {
		return executionContext;
	}

	public void setInterpretingContext(IInterpretingContext interpretingContext) {
		this.executionContext = interpretingContext;
	}

	/**
	 * @return kernel
	 */
	Kernel getKernel() {
		return kernel;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public long getStartInterpretingAt() {
		return startInterpretingAt;
	}

	public long getEndedInterpretingAt() {
		return endedInterpretingAt;
	}

	public void setEndedInterpretingAt(long endedInterpretingAt) {
		this.endedInterpretingAt = endedInterpretingAt;
	}

	public void setStartInterpretingAt(long startInterpretingAt) {
		this.startInterpretingAt = startInterpretingAt;
	}

	public long getLastUsedQuantum() {
		return lastUsedQuantum;
	}

	public void setLastUsedQuantum(long lastUsedQuantum) {
		this.lastUsedQuantum = lastUsedQuantum;
	}

	public long getBasePriority() {
		return basePriority;
	}

	public void setBasePriority(long basePriority) {
		this.basePriority = basePriority;
	}

	public long getNicePriority() {
		return nicePriority;
	}

	public void setNicePriority(long nicePriority) {
		this.nicePriority = nicePriority;
	}

	/**
	 * @return priority number, less number = higher priority
	 * 
	 *         set: startInterpretingAt, endInterpretingAt, lastUsedQuantum
	 */
	public long getPriorityNumber() {
		// Lower numbers win. A running process has ADVANTAGE_FOR_RUNNING subtracted, so it keeps
		// the CPU against a ready process that would otherwise tie. For example, base 20, last
		// quantum 5 and nice 3 give 22 when ready and 12 when running.
		if (state == State.RUNNING)
			return basePriority + lastUsedQuantum - nicePriority
					- ADVANTAGE_FOR_RUNNING;

		return basePriority + lastUsedQuantum - nicePriority;
	}

	public void setId(Guid id) {
		this.id = id;
	}

	public PriorityClass getPriorityClass() {
		return priorityClass;
	}

	public void setPriorityClass(PriorityClass priorityClass) {
		this.priorityClass = priorityClass;
	}

	public Guid getParent() {
		return parent;
	}

	public void setParent(Guid parent) {
		this.parent = parent;
	}

	public IConsole getConsole() {
		return console;
	}

	public void setConsole(IConsole console) {
		this.console = console;
	}
	
	/**
	 * The owner changes only if SecurityMonitor accepts the user. Otherwise the previous owner,
	 * "anonymous" by default, is kept.
	 */
	public void setOwner(String owner) {
		SecurityMonitor monitor = SecurityMonitor.getInstance();
		
		if (monitor.isUserValid(owner)){
			this.Owner = owner;
		}
	}

	public String getOwner() {
		return Owner;
	}
	
	/**
	 * Requires a parent id; the parent's setOwner still applies its own validity check.
	 */
	public void supressOwnerToParent() {
		kernel.getScheduler().getProcess(this.getParent()).setOwner(this.getOwner());
	}

	/**
	 * A special call, while present, overrides the type given to the constructor.
	 */
	public Type getType() {
		if (specialCall != null) {
			return Type.SPECIAL_CALL;
		}
		
		return type;
	}

	public String getMainMethodName() {
		return mainMethodName;
	}

	public void setMainMethodName(String mainMethodName) {
		this.mainMethodName = mainMethodName;
	}

	public String getMainMethodDescriptor() {
		return mainMethodDescriptor;
	}

	public void setMainMethodDescriptor(String mainMethodDescriptor) {
		this.mainMethodDescriptor = mainMethodDescriptor;
	}

	public Object getReturnValue() {
		return returnValue;
	}

	public boolean isReturnValueSet() {
		return returnValueSet;
	}

	/**
	 * The value is written before the flag, so a reader that sees returnValueSet true also sees
	 * the value. Null is a legal return value, and only the flag tells it apart from "not returned
	 * yet".
	 */
	public void setReturnValue(Object returnValue) {
		this.returnValue = returnValue;
		this.returnValueSet = true;
	}

	public boolean isNowInterpreted() {
		return nowInterpreted;
	}

	public void setNowInterpreted(boolean nowInterpreted) {
		this.nowInterpreted = nowInterpreted;
	}

	public int getCpuIndex() {
		return cpuIndex;
	}

	public void setCpuIndex(int cpuIndex) {
		this.cpuIndex = cpuIndex;
	}

	public ISpecialCall getSpecialCall() {
		return specialCall;
	}

	public void setSpecialCall(ISpecialCall specialCall) {
		this.specialCall = specialCall;
	}

	public long getSleepTime() {
		return sleepTime;
	}

	/**
	 * Wake-up time is measured from endedInterpretingAt, so it only means something once that has
	 * been set. For example, ended at 1000 with sleepTime 250 gives 1250. After yield it equals
	 * endedInterpretingAt.
	 */
	public long getTimeToWakeUp() {
		return endedInterpretingAt + sleepTime;
	}

	/**
	 * The reason is written before the state. Both fields are volatile, so a thread that sees
	 * BLOCKED also sees the matching reason. Keep this order.
	 */
	public void setBlockedState(BlockedReason blockedReason) {
		this.blockedReason = blockedReason;
		this.state = State.BLOCKED;
	}

	public BlockedReason getBlockedReason() {
		return blockedReason;
	}

	/*
	 * WaitingFor list: JOIN operation
	 */

	public Iterator<Guid> waitingForGuidListIterator() {
		return waitingForGuidList.iterator();
	}

	public int waitingForGuidListSize() {
		return waitingForGuidList.size();
	}

	public boolean isWaitingForGuidListEmpty() {
		return waitingForGuidList.isEmpty();
	}

	public void addGuidWaitingFor(Guid guidWaitingFor) {
		waitingForGuidList.add(guidWaitingFor);
	}

	/*
	 * [BEGIN] Condition operations
	 */

	public ConditionRequest getConditionRequest() {
		return conditionRequest;
	}

	/*
	 * [END] Condition operations
	 */

	/*
	 * [BEGIN] Monitor operations
	 */

	public MonitorRequest getMonitorRequest() {
		return monitorRequest;
	}

	/*
	 * [END] Monitor operations
	 */

	@Override
	public void sleep(long timeout) throws IllegalArgumentException {
		// A negative timeout is rejected before any field changes, so state and sleepTime stay as
		// they were.
		if (timeout < 0) {
			throw new IllegalArgumentException(
					"Sleep timeout value can not be negative");
		}
		this.sleepTime = timeout;
		this.state = State.ASLEEP;
	}

	@Override
	public void yield() {
		// A yield is a sleep of zero: the process goes ASLEEP and its wake-up time equals the time
		// it left the CPU.
		this.sleepTime = 0;
		this.state = State.ASLEEP;
	}

	/*
	 * [BEGIN] Condition operations
	 */

	@Override
	public boolean conditionInitialize(int conditionId) {
		// Condition calls only store the request in the shared conditionRequest and block. The
		// value returned here is fixed and does not reflect the outcome.
		conditionRequest.setCall(conditionId,
				ConditionRequest.Type.INITIALIZE);
		setBlockedState(BlockedReason.CONDITION);
		return false;
	}

	@Override
	public boolean conditionDestroy(int conditionId) {
		conditionRequest.setCall(conditionId,
				ConditionRequest.Type.DESTROY);
		setBlockedState(BlockedReason.CONDITION);
		return false;
	}

	@Override
	public void conditionWait(int conditionId) {
		conditionRequest.setCall(conditionId,
				ConditionRequest.Type.WAIT);
		setBlockedState(BlockedReason.CONDITION);
	}

	@Override
	public boolean conditionWait(int conditionId, long timeout) throws IllegalArgumentException {
		if (timeout < 0) {
			throw new IllegalArgumentException("Sleep timeout value is negative");
		}
		// The timeout is kept in sleepTime, the same field used by sleep, so getTimeToWakeUp
		// applies to it as well.
		this.sleepTime = timeout;
		conditionRequest.setCall(
				conditionId, ConditionRequest.Type.WAIT_TIMEOUT);
		setBlockedState(BlockedReason.CONDITION);
		return false;
	}

	@Override
	public void conditionSignalOne(int conditionId) {
		conditionRequest.setCall(conditionId,
				ConditionRequest.Type.SIGNAL_ONE);
		setBlockedState(BlockedReason.CONDITION);
	}

	@Override
	public void conditionSignalAll(int conditionId) {
		conditionRequest.setCall(conditionId,
				ConditionRequest.Type.SIGNAL_ALL);
		setBlockedState(BlockedReason.CONDITION);
	}

	@Override
	public int conditionGetWaitingCount(int conditionId) {
		conditionRequest.setCall(conditionId,
				ConditionRequest.Type.GET_WAITING_COUNT);
		setBlockedState(BlockedReason.CONDITION);
		return -1;
	}

	/*
	 * [END] Condition operations
	 */

	/*
	 * [BEGIN] Monitor operations
	 */

	@Override
	public void monitorEnter(Object monitor) {
		// Monitor calls overwrite the single monitorRequest, so only one pending request per
		// process is held at a time.
		monitorRequest.setCall(monitor, MonitorRequest.Type.ENTER);
		setBlockedState(BlockedReason.MONITOR);
	}

	@Override
	public void monitorExit(Object monitor) {
		monitorRequest.setCall(monitor, MonitorRequest.Type.EXIT);
		setBlockedState(BlockedReason.MONITOR);
	}

	@Override
	public boolean monitorTest(Object monitor) {
		monitorRequest.setCall(monitor, MonitorRequest.Type.TEST);
		setBlockedState(BlockedReason.MONITOR);
		return false;
	}

	@Override
	public boolean monitorTestAndEnter(Object monitor) {
		monitorRequest.setCall(monitor,
				MonitorRequest.Type.TEST_AND_ENTER);
		setBlockedState(BlockedReason.MONITOR);
		return false;
	}

	public Object[] monitorGetSequence() {
		return monitorRequest.getMonitorSequenceArray();
	}

	@Override
	public void monitorSetSequence(Object[] monitorSequenceArray) {
		monitorRequest.setMonitorSequenceArray(monitorSequenceArray);
	}

	/*
	 * [END] Monitor operations
	 */

	/*
	 * [BEGIN] Info operations
	 */
	@Override
	public IInfoAPI getInfo() {
		return kernel.getScheduler().getInfo();
	}

	/*
	 * [END] Info operations
	 */
	public String getDebugInfo() {
		final String stateString;

		// blockedReason is non-null here because BLOCKED is only entered through setBlockedState
		// in this class.
		if (state == State.BLOCKED) {
			stateString = String.format("%s (%s)", state.toString(), blockedReason.toString());
		} else if (state == State.ASLEEP) {
			stateString = String.format("%s (%d [ms])", state.toString(), sleepTime);
		} else {
			stateString = state.toString();
		}
		
		final String processName;
		// codePackage must be set before this is called, and id as well for applications.
		if (specialCall != null) {
			processName = String.format("%s (call %s)", codePackage.getPkgName(), specialCall.getType().toString());
		} else {
			processName = codePackage.getPkgName();
		}
		
		// Only the two known subclasses are described; the capsule line omits the id and any other
		// subclass yields "Unknown process".
		if (this instanceof ProcessApplication) {
			return String.format("Application %s, %s, %s, CPU %d, %s",
							processName,
							id.toString(),
							stateString,
							cpuIndex,
							Arrays.toString(((ProcessApplication)this).getArgs()));
		} else if (this instanceof ProcessCapsule) {
			return String.format("Capsule %s, %s, CPU %d",
							processName,
							stateString,
							cpuIndex);
		} else {
			return "Unknown process";
		}
	}
}
