/*
 * Checks the scheduler's condition, monitor, deadlock and strategy parts by driving them directly
 * rather than through a running scheduler. Each test builds processes with process(), which fills
 * in a minimal interpreting context. It then queues a scheduler call on a process, such as a
 * condition wait or a monitor enter, and hands it to a module through call() or checkProcessCall.
 * The test reads the outcome from the process state or from the value the module writes onto the
 * interpreter stack. Timeouts and deadlocks are resolved only when a test calls
 * checkForStoppedProcesses itself.
 */
package san.core.fiber;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import san.applicationRepository.CodePackageSymLink;
import san.applicationRepository.SanCodePkg;
import san.core.Process;
import san.core.Process.State;
import san.core.ProcessApplication;
import san.core.fiber.condition.ConditionException;
import san.core.fiber.condition.ConditionManager;
import san.core.fiber.monitor.MonitorException;
import san.core.fiber.monitor.MonitorManager;
import san.core.fiber.monitor.deadlock.RagGraph;
import san.core.fiber.scheduler.ISchedulerModule;
import san.core.fiber.strategy.ISchedulerStrategy;
import san.core.fiber.strategy.StrategyException;
import san.core.fiber.strategy.StrategyManager;
import san.ident.Guid;
import san.interpreter.sanint.fiber.FiberInterpretingContext;
import san.interpreter.sanint.interpreter.InterpreterStack;
import san.interpreter.sanint.interpreter.References;

/**
 * The rules of the fiber scheduler's parts: the calls a process makes are taken by the condition
 * and monitor modules as the scheduler hands them over once the process has left its CPU.
 */
class SchedulerRulesTest {

	/**
	 * Shared by every process the tests build, so the package file is created once for the whole
	 * class.
	 */
	static SanCodePkg codePackage;

	@BeforeAll
	static void emptyCodePackage() throws Exception {
		File file = File.createTempFile("empty", ".spk");
		// An archive with no entries is enough for SanCodePkg to accept the file as a code
		// package.
		new ZipOutputStream(new FileOutputStream(file)).close();
		codePackage = new SanCodePkg(new CodePackageSymLink(), file);
	}

	static Process process() {
		ProcessApplication process = new ProcessApplication(null);
		process.setId(Guid.randomGuid());
		process.setCodePackage(codePackage);
		FiberInterpretingContext context = new FiberInterpretingContext(null);
		// Pushes a call frame with no code, so that peekCall().getStack() in call() and in the
		// timeout test has a stack to write to and read from.
		context.getNewCall().set(new byte[0], null, new References(8), new InterpreterStack(64), null, 0);
		process.setInterpretingContext(context);
		// Every test starts from RUNNING, so a later BLOCKED or READY_TO_RUN can only come from
		// the modules.
		process.setState(State.RUNNING);
		return process;
	}

	/**
	 * Hands the process's pending call to the module, and returns what the call returns in the
	 * interpreter (-1 where it returns nothing).
	 */
	static int call(ISchedulerModule module, Process process) {
		InterpreterStack stack = process.getInterpretingContext().peekCall().getStack();
		stack.write(-1);
		module.checkProcessCall(process);
		return stack.readInt();
	}

	@Test
	void conditionWaitersWakeOneByOneThenAll() {
		ConditionManager conditions = new ConditionManager();
		Process signaller = process();
		Process first = process();
		Process second = process();
		signaller.conditionInitialize(7);
		// Initializing condition 7 writes 1 back to the caller.
		assertEquals(1, call(conditions, signaller));
		first.conditionWait(7);
		call(conditions, first);
		second.conditionWait(7);
		call(conditions, second);
		assertEquals(State.BLOCKED, first.getState());
		// Both waiters are counted, so the module writes 2.
		signaller.conditionGetWaitingCount(7);
		assertEquals(2, call(conditions, signaller));
		signaller.conditionSignalOne(7);
		call(conditions, signaller);
		// A single signal wakes only the first waiter; the second stays BLOCKED until signal-all.
		assertEquals(State.READY_TO_RUN, first.getState());
		assertEquals(State.BLOCKED, second.getState());
		signaller.conditionSignalAll(7);
		call(conditions, signaller);
		assertEquals(State.READY_TO_RUN, second.getState());
		assertEquals(State.RUNNING, signaller.getState());
		signaller.conditionDestroy(7);
		// After destroy, condition 7 is unknown, so a later wait on it throws instead of blocking.
		assertEquals(1, call(conditions, signaller));
		first.conditionWait(7);
		assertThrows(ConditionException.class, () -> call(conditions, first));
	}

	@Test
	void conditionWaitTimesOutWithFalse() {
		ConditionManager conditions = new ConditionManager();
		Process waiter = process();
		waiter.conditionInitialize(3);
		call(conditions, waiter);
		// With interpreting ended 10 ms ago and a 1 ms timeout, the wait has already expired when
		// checkForStoppedProcesses runs.
		waiter.setEndedInterpretingAt(System.currentTimeMillis() - 10);
		waiter.conditionWait(3, 1);
		// The stack is set up by hand instead of through call(), because the returned value is
		// read only after the timeout check.
		InterpreterStack stack = waiter.getInterpretingContext().peekCall().getStack();
		stack.write(-1);
		conditions.checkProcessCall(waiter);
		assertEquals(State.BLOCKED, waiter.getState());
		conditions.checkForStoppedProcesses();
		assertEquals(State.READY_TO_RUN, waiter.getState());
		// The timed-out wait returns 0, which stands for false.
		assertEquals(0, stack.readInt());

		// This process waits on condition 3 without initializing it, because the waiter already
		// initialized that condition in the same manager.
		Process stopped = process();
		stopped.setEndedInterpretingAt(System.currentTimeMillis() - 10);
		stopped.conditionWait(3, 1);
		conditions.checkProcessCall(stopped);
		stopped.setState(State.STOPPED);
		conditions.checkForStoppedProcesses();
		// A stopped process is not woken by the timeout check, even though its wait has expired.
		assertEquals(State.STOPPED, stopped.getState());
	}

	@Test
	void monitorIsReenteredByItsOwnerAndPassedOnAtTheLastExit() {
		MonitorManager monitors = new MonitorManager();
		Object monitor = new Object();
		Process owner = process();
		Process waiter = process();
		Process tester = process();
		owner.monitorEnter(monitor);
		// The owner's second enter does not block, so the monitor is re-entrant for its holder.
		call(monitors, owner);
		owner.monitorEnter(monitor);
		call(monitors, owner);
		assertEquals(State.RUNNING, owner.getState());
		waiter.monitorEnter(monitor);
		call(monitors, waiter);
		assertEquals(State.BLOCKED, waiter.getState());
		tester.monitorTestAndEnter(monitor);
		// Test-and-enter on a held monitor writes 0 and returns without blocking the tester.
		assertEquals(0, call(monitors, tester));
		assertEquals(State.RUNNING, tester.getState());
		owner.monitorExit(monitor);
		call(monitors, owner);
		// One exit only undoes one of the owner's two enters, so the waiter stays blocked until
		// the second exit.
		assertEquals(State.BLOCKED, waiter.getState());
		owner.monitorExit(monitor);
		call(monitors, owner);
		assertEquals(State.READY_TO_RUN, waiter.getState());
		tester.monitorExit(monitor);
		// The tester never held the monitor, so its exit throws.
		assertThrows(MonitorException.class, () -> call(monitors, tester));
	}

	@Test
	void monitorSequenceIsEnteredOnceFreeButNotByAStoppedProcess() {
		MonitorManager monitors = new MonitorManager();
		Object a = new Object();
		Object b = new Object();
		Process holder = process();
		Process stopped = process();
		Process waiter = process();
		holder.monitorEnter(b);
		// The holder keeps b, so each later sequence {a, b} cannot be taken whole, and entering a
		// blocks.
		call(monitors, holder);
		for (Process process : Arrays.asList(stopped, waiter)) {
			process.monitorSetSequence(new Object[] { a, b });
			process.monitorEnter(a);
			call(monitors, process);
			assertEquals(State.BLOCKED, process.getState());
		}
		stopped.setState(State.STOPPED);
		holder.monitorExit(b);
		call(monitors, holder);
		monitors.checkForStoppedProcesses();
		assertEquals(State.STOPPED, stopped.getState());
		// Once b is free, only the process that is not stopped is made READY_TO_RUN.
		assertEquals(State.READY_TO_RUN, waiter.getState());
	}

	@Test
	void deadlockGraphHasNoCycleWhereTwoWaysMeet() {
		RagGraph graph = new RagGraph();
		// The same graph is built twice. The first time there are two paths from a to d (a→b→d and
		// a→e→c→d), which join without a cycle. The second time the edge f→a closes the loop
		// a→b→d→f→a.
		for (boolean closed : new boolean[] { false, true }) {
			// Clearing keeps the edges of the first pass from counting in the second.
			graph.clear();
			graph.addEdge("d", "f");
			graph.addEdge("b", "d");
			graph.addEdge("c", "d");
			graph.addEdge("a", "b");
			graph.addEdge("e", "c");
			graph.addEdge("a", "e");
			if (closed) {
				graph.addEdge("f", "a");
			}
			assertEquals(closed, graph.hasCycle());
		}
	}

	@Test
	void deadlockDetectorStopsOneOfTheCycle() throws Exception {
		MonitorManager monitors = new MonitorManager();
		Object a = new Object();
		Object b = new Object();
		Process first = process();
		Process second = process();
		first.monitorEnter(a);
		call(monitors, first);
		second.monitorEnter(b);
		call(monitors, second);
		first.monitorEnter(b);
		call(monitors, first);
		second.monitorEnter(a);
		// Each process now holds one monitor and waits for the other's, which makes a cycle in the
		// wait graph.
		call(monitors, second);
		// Waits longer than one second before the check runs.
		Thread.sleep(1100);
		monitors.checkForStoppedProcesses();
		// The first check stops exactly one of the two processes and leaves the other blocked.
		assertEquals(new HashSet<>(Arrays.asList(State.STOPPED, State.BLOCKED)),
				new HashSet<>(Arrays.asList(first.getState(), second.getState())));
		monitors.checkForStoppedProcesses();
		// Only a second check makes the surviving process READY_TO_RUN.
		assertTrue(first.getState() == State.READY_TO_RUN || second.getState() == State.READY_TO_RUN);
	}

	@Test
	void strategiesPickRunnableProcesses() {
		Queue<Process> all = new LinkedList<>();
		Process low = process();
		Process high = process();
		Process blocked = process();
		Process mid = process();
		low.setBasePriority(300);
		high.setBasePriority(10);
		mid.setBasePriority(100);
		blocked.setBasePriority(0);
		// This only queues a monitor call, but the process is still never chosen, even though its
		// base priority of 0 is the lowest number.
		blocked.monitorEnter(new Object());
		all.addAll(Arrays.asList(low, high, blocked, mid));
		ISchedulerStrategy priority = StrategyManager.getStrategy("priorityStrategy", 2, all);
		priority.rescheduleCall();
		// With two slots, priority picks 10 and 100 over 300, so a lower number wins.
		assertEquals(new HashSet<>(Arrays.asList(high, mid)),
				new HashSet<>(Arrays.asList(priority.getSelectedProcess(0), priority.getSelectedProcess(1))));

		ISchedulerStrategy roundRobin = StrategyManager.getStrategy("RoundRobinStrategy", 2, all);
		HashSet<Process> served = new HashSet<>();
		// Two rounds of two slots reach all three runnable processes, so low is served even though
		// its priority number is the highest.
		for (int i = 0; i < 2; i++) {
			roundRobin.rescheduleCall();
			served.add(roundRobin.getSelectedProcess(0));
			served.add(roundRobin.getSelectedProcess(1));
		}
		assertEquals(new HashSet<>(Arrays.asList(low, high, mid)), served);
		// An unknown strategy name throws instead of returning a default.
		assertThrows(StrategyException.class, () -> StrategyManager.getStrategy("FastestStrategy", 2, all));
	}
}
