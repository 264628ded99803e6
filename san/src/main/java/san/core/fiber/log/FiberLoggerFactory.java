/*
 * Hands out log4j loggers named after the class that called a public get*Logger method. Each
 * logger is attached to one shared console appender and one shared file appender, and is set to a
 * fixed level for its category. The appenders are built on first use and reused afterwards.
 * setLogFileIdentifier changes the file name: called before the first logger, it only sets the
 * name; called later, it also redirects the file appender that is already open.
 */
package san.core.fiber.log;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class FiberLoggerFactory
{	
	// log level
	private static final Level SCHEDULER_LOGGER_LEVEL = Level.WARN;
	private static final Level INTERPRETER_LOGGER_LEVEL = Level.WARN;
	private static final Level STARTUP_LOGGER_LEVEL = Level.WARN;
	
	// treshold
	private static final Level CONSOLE_APPENDER_TRESHOLD = Level.ALL;
	private static final Level FILE_APPENDER_TRESHOLD = Level.WARN;
	
	// format
	private static final String CONSOLE_APPENDER_FORMAT = "%d{HH:mm:ss,SSS} %p %m%n";
	private static final String FILE_APPENDER_FORMAT = "%d{dd.MM.yyyy HH:mm:ss,SSS} %p %m%n";
	
	// misc
	private static final String CONSOLE_APPENDER_TARGET = "System.out";
	/**
	 * The %s slot takes the identifier, so identifier "A" gives log/fiberLogA.txt.
	 */
	private static final String FILE_APPENDER_FILE_NAME_FORMAT = "log/fiberLog%s.txt";
	
	private static ConsoleAppender consoleAppender = null;
	private static FileAppender fileAppender = null;
	
	private static String fileName = null;
		
	private static ConsoleAppender getConsoleAppender() {
		if (consoleAppender == null) {
			consoleAppender = new ConsoleAppender();
			consoleAppender.setLayout(new PatternLayout(CONSOLE_APPENDER_FORMAT));
			consoleAppender.setName("Fiber console appender");
			consoleAppender.setThreshold(CONSOLE_APPENDER_TRESHOLD);
			consoleAppender.setTarget(CONSOLE_APPENDER_TARGET);
			// activateOptions must come after the setters, because log4j applies the configured
			// layout, target and threshold there.
			consoleAppender.activateOptions();
		}
		return consoleAppender;
	}
	
	private static FileAppender getFileAppender() { 
		if (fileAppender == null) {
			fileAppender = new FileAppender();
			fileAppender.setLayout(new PatternLayout(FILE_APPENDER_FORMAT));
			fileAppender.setName("Fiber file appender");
			fileAppender.setThreshold(FILE_APPENDER_TRESHOLD);
			fileAppender.setAppend(true);
			// With no buffering and buffer size 0, each event is written straight to the file.
			fileAppender.setBufferedIO(false);
			fileAppender.setBufferSize(0);
			if (fileName == null) {
				fileName = String.format(FILE_APPENDER_FILE_NAME_FORMAT, "");
			}
			fileAppender.setFile(fileName);
			fileAppender.activateOptions();
		}
		return fileAppender;
	}
	
    private static Logger getLogger() {
		// Frame 0 is getStackTrace, 1 is this method, 2 is the public get*Logger method and 3 is
		// its caller, so calling this method from any other place would name the wrong class.
		final String invokingClassName = Thread.currentThread().getStackTrace()[3].getClassName(); // class that called the public get*Logger method
		Logger logger = Logger.getLogger(invokingClassName);
		// Turning additivity off stops events from also reaching appenders of parent loggers, so
		// each message goes only to the two appenders added here.
		logger.setAdditivity(false);
		logger.addAppender(FiberLoggerFactory.getConsoleAppender());
		logger.addAppender(FiberLoggerFactory.getFileAppender());		
		return logger;
    }
    
    public static Logger getSchedulerLogger() {
    	Logger logger = FiberLoggerFactory.getLogger();
    	logger.setLevel(SCHEDULER_LOGGER_LEVEL);
		return logger;
    }
    
    public static Logger getInterpreterLogger() {
    	Logger logger = FiberLoggerFactory.getLogger();
    	logger.setLevel(INTERPRETER_LOGGER_LEVEL);
		return logger;
    }
    
    public static Logger getStartupLogger() {
    	Logger logger = FiberLoggerFactory.getLogger();
    	logger.setLevel(STARTUP_LOGGER_LEVEL);
		return logger;
    }
    
    public static void setLogFileIdentifier(final String identifier) {
		fileName = String.format(FILE_APPENDER_FILE_NAME_FORMAT, identifier);
		// Reactivating closes the current file and opens the new name; since append is on, any
		// existing content in that file is kept.
		if (fileAppender != null) {
			fileAppender.setFile(fileName);
			fileAppender.activateOptions();
		}
    }
}
