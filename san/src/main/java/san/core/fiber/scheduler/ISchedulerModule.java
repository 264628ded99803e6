package san.core.fiber.scheduler;

import san.core.Process;

/**
 * Scheduler part that is shared by every scheduler strategy (such as
 * conditions and monitors) and is checked by the scheduler on each round.
 *
 */
public interface ISchedulerModule {

  /**
   * Run once per scheduler round; exceptions are logged and the round goes on.
   */
  public void checkForStoppedProcesses() throws RuntimeException;

  public void checkProcessCall(Process process) throws RuntimeException;
}
