package san.logging;

import san.logging.ILogger.LogType;

/**
 * Produces loggers.
 */
public class LoggerFactory {
	
	/**
	 * Possible logging destinations.
	 */
	public enum LogOutput {
		/** Log to standard console. */
		CONSOLE,
		/** Log to file {@link LoggerFactory#LOG_FILE_NAME}. */
		FILE,
	}

	public static LogOutput logOutput = LogOutput.FILE; // mozna wybrac, gdzie ma byc wywalane
	public static LogType logLevel = LogType.ERROR; // jaki poziom logu do wywalenia

	public static final String LOG_FILE_NAME = "log.txt"; // zmiana pliku logu

	private static ILogger fileLogger = null;

	/**
	 * Creates logger.
	 * 
	 * @return logger specified in public static fields
	 */
	public static ILogger createLogger() {
		switch (logOutput) {
		case CONSOLE:
			return new ConsoleLogger(logLevel);
		default:
			if (fileLogger == null) {
				fileLogger = new FileLogger(LOG_FILE_NAME, logLevel);
			}
			return fileLogger;
		}
	}

	/**
	 * Test
	 * 
	 * @param args parametry programu
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		logOutput = LogOutput.FILE;
		logLevel = LogType.DEBUG;
		ILogger logger = createLogger();
		logger.Log("Debug message", LogType.DEBUG);
		Thread.sleep(100);

		logger.Log("Information message", LogType.INFORMATION);
		Thread.sleep(100);

		logger.Log("Warning message", LogType.WARNING);
		Thread.sleep(100);

		logger.Log("Error message", LogType.ERROR);
		Thread.sleep(100);

	}

}
