/*
 * Logs the exception that ended a thread at error level, through the logger given at construction,
 * naming the thread.
 */
package san.core.fiber.log;

import org.apache.log4j.Logger;

public class FiberUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private final Logger logger;
	
	public FiberUncaughtExceptionHandler(Logger logger) {
		this.logger = logger;
	}
	
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		logger.error(String.format("Exception occurred in %s", t.getName()), e);
	}
}
